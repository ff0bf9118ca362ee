#!/usr/bin/env bash
# Builds and runs the tests, after starting what they need.
set -euo pipefail
cd "$(dirname "$0")/.."
# the program runs in 东八区 (InfluxDBQuery takes local time as UTC+8): every JVM and MariaDB started from here
export TZ=Asia/Shanghai
bash scripts/services.sh
exec mvn -B verify "$@"
