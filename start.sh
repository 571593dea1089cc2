#!/usr/bin/env bash
# Starts the game (AppContext) in MicroEmulator with the score server stand-in from stubs/.
# Without a display it runs under Xvfb (Debian package xvfb) on :5; see the README for keys and screenshots.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=runtime
CP="$(cat target/cp.txt):target/classes"
PORT=${SCORE_PORT:-18080}
java -cp "$CP" ScoreServer "$PORT" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
if [ -z "${DISPLAY:-}" ]; then
  command -v Xvfb >/dev/null || { apt-get update -qq && apt-get install -y -qq xvfb x11-apps imagemagick xdotool; }
  Xvfb :5 -screen 0 800x600x24 >/dev/null 2>&1 &
  export DISPLAY=:5
  sleep 1
fi
java -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="$PORT" \
  -Djavax.net.ssl.trustStore=target/gameserver.p12 -Djavax.net.ssl.trustStorePassword=changeit -cp "$CP" \
  org.microemu.app.Main --resizableDevice 176 208 AppContext
