#!/usr/bin/env bash
# Starts BlueCove's emulator server and two games, each in its own MicroEmulator window, for a Bluetooth race
# between them (one takes BLUETOOTH -> the join entry, the other the host entry). Models start.sh.
# Without a display it runs under Xvfb (Debian package xvfb) on :6; see the README for keys and screenshots.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=runtime
# MicroEmulator's jar comes first in cp.txt, before BlueCove's (BlueCove holds a Connector too)
CP="$(cat target/cp.txt):target/classes"
PORT=${BT_PORT:-18089}
PIDS=""
trap 'kill $PIDS 2>/dev/null' EXIT
# the emulated devices answer as phones: stubs/bluecove-emu.properties
java -Dbluecove.emulator.properties="$PWD/stubs/bluecove-emu.properties" -cp "$CP" \
  com.intel.bluetooth.emu.EmuServer --port "$PORT" &
PIDS="$PIDS $!"
if [ -z "${DISPLAY:-}" ]; then
  command -v Xvfb >/dev/null || { apt-get update -qq && apt-get install -y -qq xvfb x11-apps imagemagick xdotool; }
  Xvfb :6 -screen 0 800x600x24 >/dev/null 2>&1 &
  PIDS="$PIDS $!"
  export DISPLAY=:6
fi
sleep 2
for GAME in 1 2; do
  # each game gets its own MicroEmulator settings, so its window opens beside the other one
  ME_HOME="$(mktemp -d)"
  mkdir "$ME_HOME/.microemulator"
  printf '<config><windows><main><x>%d</x><y>0</y></main></windows></config>\n' $(( (GAME - 1) * 320 )) \
    > "$ME_HOME/.microemulator/config2.xml"
  java -Duser.home="$ME_HOME" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost \
    -Dbluecove.emu.rmiRegistryPort="$PORT" -cp "$CP" \
    org.microemu.app.Main --rms memory --resizableDevice 176 208 AppContext &
  PIDS="$PIDS $!"
done
wait
