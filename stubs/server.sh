#!/usr/bin/env bash
# STAND-IN management server: starts the embedded broker and the server's console.
# Run inside the private namespace (README): ip netns exec ascema stubs/server.sh
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}
build=${BUILD_DIR:-target}
standin=${STANDIN_WORK:-stubs/work/server}
[ -f $build/cp-test.txt ] || { echo "build first (README: Running the agent)"; exit 1; }
mkdir -p $standin
# the credentials password that the agent and the server share (GeneralStringEncryption), made once
[ -f $standin/dd_gs_pw.txt ] || head -c 16 /dev/urandom | od -An -tx1 | tr -d ' \n' > $standin/dd_gs_pw.txt
export DD_GS_PW=$(cat $standin/dd_gs_pw.txt)
exec "$JAVA_HOME/bin/java" -cp "$build/test-classes:$build/classes:$(cat $build/cp-test.txt)" \
  standin.StandInServer $standin "${MESSAGING_PORT:-61618}"
