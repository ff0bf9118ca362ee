#!/usr/bin/env bash
# Starts what the program and the tests need, each only when it is not running yet:
# MariaDB (standing in for MySQL 8) with the database and user of yos.properties, and the stand-ins under stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p logs/stubs

listening() { # host port
  timeout 1 bash -c "exec 3<>/dev/tcp/$1/$2" 2>/dev/null
}

wait_port() { # port name log
  for _ in $(seq 1 120); do listening 127.0.0.1 "$1" && return 0; sleep 0.5; done
  echo "services: $2 did not come up on port $1, see $3" >&2
  tail -n 20 "$3" >&2 || true
  exit 1
}

prop() { # key: its value in yos.properties
  sed -n "s/^$1[[:space:]]*=[[:space:]]*//p" src/main/resources/yos.properties | tail -n 1 | tr -d '\r'
}

start_mariadb() {
  if ! listening 127.0.0.1 3306; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    if [ ! -d /var/lib/mysql/mysql ]; then
      mariadb-install-db --user=mysql --datadir=/var/lib/mysql > logs/mariadb-install-db.log 2>&1
    fi
    # a server of an earlier run that is still starting or shutting down holds the pid file and the data locks:
    # wait until it answers or is gone
    for _ in $(seq 1 120); do
      pgrep -x mariadbd > /dev/null && ! mysqladmin ping > /dev/null 2>&1 || break; sleep 1
    done
    if ! mysqladmin ping > /dev/null 2>&1; then
      # Debian's mysqld_safe logs to syslog, which no daemon reads here: the error log goes to a file
      setsid nohup mysqld_safe --skip-syslog --log-error=/var/lib/mysql/mariadb.err > logs/mysqld_safe.log 2>&1 < /dev/null &
      for _ in $(seq 1 120); do mysqladmin ping > /dev/null 2>&1 && break; sleep 1; done
      mysqladmin ping > /dev/null || {
        echo "services: MariaDB did not start" >&2; tail -n 20 logs/mysqld_safe.log /var/lib/mysql/mariadb.err >&2 || true; exit 1
      }
    fi
    wait_port 3306 MariaDB logs/mysqld_safe.log
  fi

  local url db user pass
  url=$(prop system.db.url)
  db=${url%%\?*}; db=${db##*/}
  user=$(prop system.db.username)
  pass=$(prop system.db.password)
  mysql -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$db\` CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$pass';
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$pass';
ALTER USER '$user'@'127.0.0.1' IDENTIFIED BY '$pass';
ALTER USER '$user'@'localhost' IDENTIFIED BY '$pass';
GRANT ALL PRIVILEGES ON \`$db\`.* TO '$user'@'127.0.0.1';
GRANT ALL PRIVILEGES ON \`$db\`.* TO '$user'@'localhost';
FLUSH PRIVILEGES;
SQL
  if [ -f src/main/resources/schema.sql ]; then
    mysql -uroot --default-character-set=utf8mb4 "$db" < src/main/resources/schema.sql
  fi
}

start_activemq() { # ActiveMQ 5.18 (activemq-all from Maven Central): openwire 61616, mqtt 1883, JMX 1099 with the user of yos.properties
  listening 127.0.0.1 61616 && return 0
  local dir="$PWD/logs/activemq" artifact
  # activemq-all leaves out the MQTT codec (mqtt-client) that its mqtt transport uses
  for artifact in org.apache.activemq:activemq-all:5.18.6 org.fusesource.mqtt-client:mqtt-client:1.16; do
    [ -f "$dir/$(echo "$artifact" | cut -d: -f2)-${artifact##*:}.jar" ] \
      || mvn -B -q dependency:copy -Dartifact="$artifact" -DoutputDirectory="$dir"
  done
  printf '%s %s\n' "$(prop activemq.jmx.username)" "$(prop activemq.jmx.password)" > "$dir/jmxremote.password"
  printf '%s readwrite\n' "$(prop activemq.jmx.username)" > "$dir/jmxremote.access"
  chmod 600 "$dir/jmxremote.password" "$dir/jmxremote.access"
  setsid nohup java -Dactivemq.home="$dir" -Dactivemq.base="$dir" \
    -Djava.rmi.server.hostname=127.0.0.1 -Dcom.sun.management.jmxremote.host=127.0.0.1 \
    -Dcom.sun.management.jmxremote.port=1099 -Dcom.sun.management.jmxremote.rmi.port=1099 \
    -Dcom.sun.management.jmxremote.ssl=false -Dcom.sun.management.jmxremote.authenticate=true \
    -Dcom.sun.management.jmxremote.password.file="$dir/jmxremote.password" \
    -Dcom.sun.management.jmxremote.access.file="$dir/jmxremote.access" \
    -cp "$dir/activemq-all-5.18.6.jar:$dir/mqtt-client-1.16.jar" org.apache.activemq.console.Main start \
    'broker:(tcp://127.0.0.1:61616,mqtt://127.0.0.1:1883)?brokerName=localhost&useJmx=true&persistent=false' \
    > logs/activemq.log 2>&1 < /dev/null &
  wait_port 61616 ActiveMQ logs/activemq.log
  wait_port 1883 ActiveMQ logs/activemq.log
  wait_port 1099 ActiveMQ logs/activemq.log
}

start_stubs() {
  local entry name port
  for entry in MonitorStation:18001 HuaweiCloud:18002 WeChatWork:18003 InfluxDB:8086; do
    name=${entry%%:*}; port=${entry##*:}
    [ -f "stubs/$name.java" ] || continue
    listening 127.0.0.1 "$port" && continue
    setsid nohup java "stubs/$name.java" > "logs/stubs/$name.log" 2>&1 < /dev/null &
    wait_port "$port" "$name" "logs/stubs/$name.log"
  done
}

start_mariadb
start_activemq
start_stubs
