#!/bin/bash
# Starts the backend stand-in (stubs/server) on its own: bash stubs/server/run.sh [port] [dataDir]
# (default port 8080). Then start the app with -Dupmap.server=http://127.0.0.1:<port>.
set -e
here=$(cd "$(dirname "$0")" && pwd)
gson=$(ls ~/.m2/repository/com/google/code/gson/gson/*/gson-*.jar | grep -v sources | sort -V | tail -1)
out=$(mktemp -d)
javac -nowarn -encoding UTF-8 -d "$out" -cp "$gson" "$here"/stubs/server/*.java
exec java -Dupmap.server.data="${2:-$here/data}" -cp "$out:$gson" stubs.server.BackendServer "${1:-8080}"
