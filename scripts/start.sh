#!/usr/bin/env bash
# Starts the program on http://127.0.0.1:8080/, after starting what it needs.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh
exec mvn -B jetty:run "$@"
