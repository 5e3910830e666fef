#!/usr/bin/env bash
# Starts the game-server stand-in (GameServer.java) in the background, runs the command it is given
# with api.game-host.example pointed at this machine (target/standin/hosts, which pom.xml hands to
# the test JVM with the stand-in's certificate), then stops the stand-in. Port 443 needs root.
# ACTIVE_CHANNELS (default toutiao) names the channels the stand-in calls active.
set -u
here=$(cd "$(dirname "$0")" && pwd)
dir=$PWD/target/standin
mkdir -p "$dir"
echo "127.0.0.1 api.game-host.example" > "$dir/hosts"
rm -f "$dir/device_uploads.txt"
java "$here/GameServer.java" "$dir" "${ACTIVE_CHANNELS:-toutiao}" > "$dir/server.log" 2>&1 &
pid=$!
until grep -q '^READY' "$dir/server.log"; do
  kill -0 "$pid" 2>/dev/null || { cat "$dir/server.log"; exit 1; }
  sleep 0.2
done
"$@"
rc=$?
kill "$pid"
exit $rc
