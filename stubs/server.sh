#!/usr/bin/env bash
# STAND-IN management server: starts the embedded broker and the server's console.
# Run inside the private namespace (README): ip netns exec ascema stubs/server.sh
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}
[ -f target/cp-test.txt ] || { echo "build first (README: Running the agent)"; exit 1; }
exec "$JAVA_HOME/bin/java" -cp "target/test-classes:target/classes:$(cat target/cp-test.txt)" \
  standin.StandInServer stubs/work/server "${MESSAGING_PORT:-61618}"
