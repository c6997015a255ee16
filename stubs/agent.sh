#!/usr/bin/env bash
# Starts the agent against the stand-in server on 127.0.0.1, with the stand-in's certificates.
# Run inside the private namespace (README): ip netns exec ascema stubs/agent.sh [agent args]
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}
[ -f target/cp.txt ] || { echo "build first (README: Running the agent)"; exit 1; }
certs=stubs/work/server/certs
[ -f $certs/storepass.txt ] || { echo "start the stand-in server first: it makes the certificates"; exit 1; }
wf=${AGENT_WORKING_FOLDER:-/var/opt/examplevendor/discoveryagent}
mkdir -p "$wf"
# the settings file is read when it is newer than the last load: write it afresh each start
cat > "$wf/agent.properties" <<PROPS
SERVER_URL=127.0.0.1
MESSAGING_PORT=${MESSAGING_PORT:-61618}
LOCK_TO_MANAGER=false
LOG_LEVEL=${LOG_LEVEL:-info}
PROPS
pass=$(cat $certs/storepass.txt)
exec "$JAVA_HOME/bin/java" ${AGENT_JAVA_OPTS:-} \
  -Dascema.jms.keyStore=$certs/agent.p12 -Dascema.jms.keyStorePassword="$pass" \
  -Dascema.jms.trustStore=$certs/agent-trust.p12 -Dascema.jms.trustStorePassword="$pass" \
  -cp "target/classes:$(cat target/cp.txt)" com.zenrelix.ascema.agent.EndpointAgent "$@"
