#!/bin/sh
# Stops the stand-ins (stubs/StandIns.java, local stand-ins, not the real services) that
# stubs/start.sh started, by the pid it wrote.
cd "$(dirname "$0")"
if [ -f target/standins.pid ] && ps -p "$(cat target/standins.pid)" -o args= | grep -q StandIns.java; then
  kill "$(cat target/standins.pid)" && echo "stand-ins stopped"
else
  echo "stand-ins were not running"
fi
rm -f target/standins.pid
