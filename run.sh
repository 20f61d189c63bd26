#!/bin/bash
# Starts the program: the local stand-in of the proxy server, then the browser in MicroEmulator's
# window. Usage: ./run.sh [--headless]   (builds first when target/nWeb.jar is missing;
# EMU_HOME=<dir> keeps the emulator's record stores and files there, for a clean start;
# LAUNCH_URI=<address> starts the browser with that address, as the phone's launch URI)
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/nWeb.jar ] || mvn -B -q package -DskipTests
M2=${M2_REPO:-$HOME/.m2/repository}/org/microemu
EMU=$M2/microemulator/2.0.4/microemulator-2.0.4.jar:$M2/microemu-jsr-75/2.0.4/microemu-jsr-75-2.0.4.jar
PORT=$(sed -n 's/.*ServerPort=\([0-9]*\).*/\1/p' nWeb.jad)
java -cp target/classes proxy.ProxyServer "$PORT" --keystore target/proxy-tls.p12 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
sleep 1
MAIN=org.microemu.app.Main
[ "${1:-}" = --headless ] && MAIN=org.microemu.app.Headless
# the phone's folders for downloads (JSR-75 fileconn.dir.*; the emulator's roots are c/ and e/), and
# PhoneFreeSpace (stubs/device): the phone's free-space answer for a file not made yet
DIRS="-Dfileconn.dir.received=file:///c/received/ -Dfileconn.dir.received.name=received \
  -Dfileconn.dir.private=file:///c/private/ -Dfileconn.dir.memorycard=file:///e/"
java ${EMU_HOME:+-Duser.home=$EMU_HOME} ${LAUNCH_URI:+-Dcom.nokia.mid.impl.isa.launch_URI=$LAUNCH_URI} -Djavax.net.ssl.trustStore=target/proxy-tls.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  $DIRS -cp "$EMU:target/nWeb.jar" $MAIN --impl org.microemu.cldc.file.PhoneFreeSpace \
  --appclasspath target/nWeb.jar --propertiesjad nWeb.jad com.velvavio.j2me.browser.nWeb
