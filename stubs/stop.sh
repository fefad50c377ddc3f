#!/bin/sh
# Stops the stand-ins (stubs/StandIns.java) that stubs/start.sh started, by the pid it wrote.
cd "$(dirname "$0")"
if [ -f target/standins.pid ]; then
  kill "$(cat target/standins.pid)" 2>/dev/null && echo "stand-ins stopped" || echo "stand-ins were not running"
  rm -f target/standins.pid
else
  echo "stand-ins were not running"
fi
