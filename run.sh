#!/usr/bin/env bash
# Starts the game in MicroEmulator's phone window (under Xvfb where there is no screen), with the
# score server stand-in (stubs/ScoreServer.java) on this machine as its HTTP proxy; the stand-in
# stops when the game ends.
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/classpath.txt
port=${SCORE_PORT:-8099}
java stubs/ScoreServer.java "$port" &
server=$!
trap 'kill $server' EXIT
if [ -z "$DISPLAY" ]; then screen="xvfb-run -a"; fi
$screen java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
	-cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main --quit Startup
