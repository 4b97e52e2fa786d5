#!/bin/bash
# Starts the workbench that assemble.sh laid out, with kiv.editor, on the workspace folder WORKSPACE:
#   eclipse/start.sh WORKSPACE [RUNTIME]       (RUNTIME defaults to eclipse/target/runtime)
# With no DISPLAY set it runs under a virtual X server (xvfb-run). Java options go in JAVA_OPTS.
set -e
[ -n "$1" ] || { echo "usage: $0 WORKSPACE [RUNTIME]" >&2; exit 2; }
if [ -z "$DISPLAY" ]; then exec xvfb-run -a -s "-screen 0 1280x900x24" "$0" "$@"; fi
R=$(realpath "${2:-$(dirname "$0")/target/runtime}")
mkdir -p "$1"
exec java $JAVA_OPTS -jar "$R"/org.eclipse.equinox.launcher-*.jar -clean -configuration "$R/configuration" \
  -data "$(realpath "$1")" -consoleLog -nosplash -application org.eclipse.ui.ide.workbench
