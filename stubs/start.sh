#!/bin/sh
# Starts the stand-ins (stubs/StandIns.java), local stand-ins for the outside servers, not the real
# services. Makes once, into stubs/target/: a self-signed certificate for the host names in
# stubs/hosts (server.p12) and a trust store holding it (trust.jks, password "standin"); then
# starts the server in the background (pid in target/standins.pid, log in target/standins.log)
# and waits until it answers. Listening on 443 needs root (or CAP_NET_BIND_SERVICE).
set -e
cd "$(dirname "$0")"
PW=standin
mkdir -p target
if [ ! -f target/trust.jks ] || [ ! -f target/server.p12 ]; then
  rm -f target/server.p12 target/trust.jks target/standin.cer
  SAN=$(grep -v '^#' hosts | awk 'NF>=2 {printf "%sdns:%s", (n++ ? "," : ""), $2}')
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=stand-in" -ext "SAN=$SAN" -storetype PKCS12 \
    -keystore target/server.p12 -storepass $PW -keypass $PW
  keytool -exportcert -rfc -alias standin -keystore target/server.p12 -storepass $PW -file target/standin.cer
  keytool -importcert -noprompt -alias standin -file target/standin.cer \
    -storetype JKS -keystore target/trust.jks -storepass $PW
fi
if [ -f target/standins.pid ] && ps -p "$(cat target/standins.pid)" -o args= | grep -q StandIns.java; then
  echo "stand-ins already running (pid $(cat target/standins.pid))"; exit 0
fi
nohup java -Dstandins.dir=. StandIns.java target/server.p12 $PW > target/standins.log 2>&1 &
echo $! > target/standins.pid
i=0
while ! grep -q "stand-ins ready" target/standins.log; do
  i=$((i + 1))
  if [ $i -gt 120 ] || ! kill -0 "$(cat target/standins.pid)" 2>/dev/null; then
    echo "stand-ins failed to start:"; cat target/standins.log; exit 1
  fi
  sleep 0.5
done
echo "stand-ins started (pid $(cat target/standins.pid))"
