#!/usr/bin/env bash
# Starts the program on http://127.0.0.1:8080/, after starting what it needs.
set -euo pipefail
cd "$(dirname "$0")/.."
# the program runs in 东八区 (InfluxDBQuery takes local time as UTC+8): every JVM and MariaDB started from here
export TZ=Asia/Shanghai
bash scripts/services.sh
exec mvn -B jetty:run "$@"
