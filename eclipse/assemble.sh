#!/bin/bash
# Lays out an Eclipse workbench that runs kiv.editor: usage assemble.sh [DIR [EXTRA_BUNDLE...]], DIR defaults to
# target/runtime. DIR/plugins gets the bundles that Maven copied to target/deps (jars without OSGi headers wrapped
# with bnd), the plug-in, the stand-in bundles of the KIV system and any EXTRA_BUNDLE; DIR/configuration/config.ini
# lists them all. Run by the package phase of eclipse/pom.xml, after copy-dependencies.
set -e
cd "$(dirname "$0")"
T=$PWD/target
R=$(realpath -m "${1:-$T/runtime}"); shift || true
P=$R/plugins
rm -rf "$R"; mkdir -p "$P" "$R/configuration" "$T/wrap"

for jar in "$T"/deps/*.jar; do
  name=$(basename "$jar" .jar); id=${name%-*}; version=${name##*-}
  case $id in
    org.eclipse.equinox.launcher|org.eclipse.osgi) cp "$jar" "$R/"; continue ;;
  esac
  if unzip -p "$jar" META-INF/MANIFEST.MF | grep -q '^Bundle-SymbolicName' && [ "$id" != commons-jxpath ]; then
    cp "$jar" "$P/"; continue
  fi
  # Not a bundle (or, for jxpath, one that needs javax.servlet): wrap it. Bundles require batik-css by this name.
  case $id in batik-*) bsn=org.apache.batik.${id#batik-} ;; *) bsn=$id ;; esac
  case $id in xml-apis-ext) version=1.3.0 ;; esac
  printf 'Bundle-SymbolicName: %s\nBundle-Version: %s\nExport-Package: *;version=%s\nImport-Package: *;resolution:=optional\n' \
    "$bsn" "$version" "$version" > "$T/wrap/$id.bnd"
  [ -f "$T/wrap/$name.jar" ] || java -jar "$T/tools/bnd.jar" wrap --properties "$T/wrap/$id.bnd" --output "$T/wrap/$name.jar" "$jar"
  cp "$T/wrap/$name.jar" "$P/"
done

plugin=../plugin/target/kiv.editor.jar
kivjar=../stubs/target/kiv.jar
if [ -f $plugin ] && [ -f $kivjar ]; then cp $plugin "$P/"; else echo "assemble.sh: no $plugin or $kivjar, the workbench runs without kiv.editor"; fi
for extra in "$@"; do cp "$extra" "$P/"; done

# standin ID FILE...: a directory bundle ID that stands in for the part of the KIV system of that name.
standin() {
  local d=$P/$1; shift
  mkdir -p "$d/META-INF"
  echo "Stands in for the KIV system's bundle of this name; made by eclipse/assemble.sh." > "$d/README"
  printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: 1.0.0\nBundle-Name: KIV stand-in\n' \
    "$(basename "$d")" > "$d/META-INF/MANIFEST.MF"
  for f in "$@"; do (cd "$d" && mkdir -p empty && jar cf "$f" -C empty . && rmdir empty); done
}
standin kodkod.plugin kodkod.jar org.sat4j.core.jar
standin jgraphx.plugin jgraphx.jar
standin cvc4.plugin CVC4.jar
standin z3.plugin com.microsoft.z3.jar
# kiv.lib.basic is the default KIVHOME: the projects file projects/projects and the library projects, from stubs/.
standin kiv.lib.basic
cp -r ../stubs/kiv.lib.basic/. "$P/kiv.lib.basic/"
# kiv: the stand-in kiv.jar from stubs/, exporting each of its kiv.* and jkiv.* packages.
if [ -f $kivjar ]; then
  standin kiv
  mkdir -p "$P/kiv/lib"
  cp $kivjar "$P/kiv/"
  cp "$T"/tools/scala-collection-compat_2.12-2.6.0.jar "$P/kiv/lib/"
  converter=../stubs/kiv6-converter/target/kiv6-converter.jar
  if [ -f $converter ]; then cp $converter "$P/kiv/"; fi
  packages=$(unzip -Z1 $kivjar | grep -E '^j?kiv/.*\.class$' | sed 's|/[^/]*$||; s|/|.|g' | sort -u | sed '2,$s/^/ /; $!s/$/,/')
  cat >> "$P/kiv/META-INF/MANIFEST.MF" <<EOF
Bundle-ClassPath: kiv.jar,lib/scala-collection-compat_2.12-2.6.0.jar
Export-Package: $packages
Require-Bundle: org.scala-lang.scala-library,org.scala-lang.modules.scala-parser-combinators
EOF
fi

bundles=
for b in "$P"/*; do
  case $(basename "$b") in
    org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) start=@2:start ;;
    org.eclipse.core.runtime-*) start=@start ;;
    *) start= ;;
  esac
  bundles=$bundles${bundles:+,}reference:file:$b$start
done
cat > "$R/configuration/config.ini" <<EOF
osgi.framework=file:$(ls "$R"/org.eclipse.osgi-*.jar)
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
EOF
echo "assemble.sh: $(ls "$P" | wc -l) bundles in $R"
