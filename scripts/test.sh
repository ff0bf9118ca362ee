#!/usr/bin/env bash
# Builds and runs the tests, after starting what they need.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh
exec mvn -B verify "$@"
