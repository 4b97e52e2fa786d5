#!/bin/bash
# Runs the workbench tests: a workbench with kiv.editor and the test fragment (../test-fragment) on a fresh
# workspace, whose startup runs the tests, prints "N passed, N failed" and closes it. Exits non-zero when a test
# failed, or when no result came within the timeout. Run by the integration-test phase of eclipse/pom.xml.
if [ -z "$DISPLAY" ]; then exec xvfb-run -a -s "-screen 0 1280x900x24" bash "$0" "$@"; fi
cd "$(dirname "$0")"
R=target/test-runtime; ws=target/test-workspace; result=$PWD/target/test-result.txt
bash assemble.sh $R ../test-fragment/target/kiv.editor.tests.jar || exit 1
rm -rf $ws "$result"
JAVA_OPTS="$JAVA_OPTS -Dkiv.test.result=$result" timeout -k 10 ${TEST_TIMEOUT:-300} bash start.sh $ws $R
grep -Eq '^[0-9]+ passed, 0 failed$' "$result" 2>/dev/null || { echo "test.sh: workbench tests failed, or gave no result"; exit 1; }
