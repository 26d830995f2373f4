#!/usr/bin/env bash
# Starts BlueCove's emulated Bluetooth stack and two phones, two MicroEmulator windows that can
# link to each other. Each phone keeps its record stores in its own home folder, .phone/1 and
# .phone/2. Closing both windows (or Ctrl-C) stops everything.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
CP="target/classes:$(cat target/classpath.txt)"
PORT=${BLUETOOTH_PORT:-8090}
java -Djava.rmi.server.hostname=localhost -Dbluecove.emulator.properties=bluetooth.properties \
  -cp "$CP" com.intel.bluetooth.emu.EmuServer --port "$PORT" &
STACK=$!
trap 'kill $STACK 2>/dev/null' EXIT
sleep 2
PHONES=()
for n in 1 2; do
  mkdir -p ".phone/$n"
  java -Duser.home=".phone/$n" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost \
    -Dbluecove.emu.rmiRegistryPort="$PORT" -cp "$CP" org.microemu.app.Main --rms file \
    --resizableDevice 176 208 GameMidlet &
  PHONES+=($!)
done
wait "${PHONES[@]}"
