package de.elvilin.kiv.source;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.hyperlink.IHyperlinkPresenter;
import org.eclipse.jface.text.hyperlink.MultipleHyperlinkPresenter;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.graphics.RGB;

import de.elvilin.kiv.ui.editors._
import de.elvilin.kiv.refactoring.KIVRefactoring

/**
 * This class provides the configuration for a source viewer in this editor.
 *
 */
class Configuration(editor : FileEditor) extends SourceViewerConfiguration {	  
    
    /**
     * Returns the annotation hover information for the given source viewer. Returns always
     * the {{@link ErrorHover} for now
     */
 	override def getAnnotationHover(sourceViewer : ISourceViewer) : IAnnotationHover =  {
 		return new ErrorHover(editor);
 	}
 	
 	
 	/**
 	 * Returns the reconciler ready to be used with the given source viewer.
 	 */
 	override def getReconciler(sourceViewer : ISourceViewer) : IReconciler = {
 		// Passing false makes the reconciler non-incremental, so the strategy always gets the
 		// whole document.
 		return new MonoReconciler(new ReconcilingStrategy(editor), false);
 	}
 	
 	
 	/**
 	 * Returns the content assistant for the given source viewer.
 	 */
 	override def getContentAssistant(sourceViewer : ISourceViewer) : IContentAssistant = {
 		val ca = new ContentAssistant();
 		// The processor only serves text in the default partition.
 		ca.setContentAssistProcessor(new SymbolProcessor(editor), IDocument.DEFAULT_CONTENT_TYPE);
 		// A 1 ms delay opens proposals almost as soon as a trigger character is typed.
 		ca.setAutoActivationDelay(1);
 		ca.enableAutoActivation(true);
 		
 		return ca;
 	}
 	

 	
 	/**
 	 * Returns the hyperlink detectors for the given source viewer.
 	 */
 	override def getHyperlinkDetectors(sourceViewer : ISourceViewer) : Array[IHyperlinkDetector]  = {
 	  // One refactoring object is built per call and shared with the detector it returns.
 	  val refactoring : KIVRefactoring = new KIVRefactoring(editor, sourceViewer);
 	  Array(new HyperlinkDetector(editor, refactoring))
 	}

 	/*
 	 * use red as the link indicator color
 	 */
 	override def getHyperlinkPresenter(sourceViewer : ISourceViewer) : IHyperlinkPresenter = {
 		return new MultipleHyperlinkPresenter(new RGB(255,0,0));
 	}
 	
 	
 	
 	

 	 /**
   * Since we provide syntactic highlighting, this is the derived method
   * of the Configuration (highlighting of syntactic symbols)
   */
	override def getPresentationReconciler(sourceViewer : ISourceViewer) : IPresentationReconciler = {
		val pr = new PresentationReconciler();
		
		// One object both damages and repairs, so both roles must be registered for the same
		// content type.
		val ddr = new DefaultDamagerRepairer(new parser.KIVTokenizer());
		
		// Default partition type, matching the content assistant's registration.
		pr.setRepairer(ddr, IDocument.DEFAULT_CONTENT_TYPE);
		pr.setDamager(ddr, IDocument.DEFAULT_CONTENT_TYPE);
		
		return pr;
	}
 	
 	/**
 	 * Returns the text hover which provides information when hovering over the source.
 	 * Will always return {{@link TypeHover}
 	 */
 	override def getTextHover(sourceViewer : ISourceViewer, s : String) : ITextHover = {
    // The content type s is ignored; every partition gets the same hover.
    return new TypeHover(editor);
  }


}
