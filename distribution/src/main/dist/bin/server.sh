#!/bin/sh
# Runs this install's node with plain java (no service wrapper).
#   server.sh start     start in the background (output in logs/console.log, pid in logs/server.pid)
#   server.sh stop      stop the node started by "start"
#   server.sh console   run in the foreground
# JAVA and JAVA_OPTS may be set in the environment.
# Guice defines its proxies in the plugin class loader itself (guice_custom_class_loading=OFF): its bridge loader
# is refused access to the managers' constructors there.
cd "$(dirname "$0")" || exit 1
PID_FILE=../logs/server.pid
OPENS="java.base/java.lang java.base/java.util java.base/java.text java.base/java.lang.reflect java.base/java.io java.base/java.net
 java.desktop/java.awt.font java.xml/com.sun.org.apache.xerces.internal.parsers jdk.management/com.sun.management.internal"
OPTS="-Djava.awt.headless=true -XX:+IgnoreUnrecognizedVMOptions -Dguice_custom_class_loading=OFF"
for each in $OPENS; do OPTS="$OPTS --add-opens=$each=ALL-UNNAMED"; done
set -- "$1" ${JAVA:-java} $OPTS $JAVA_OPTS \
	-cp "../plugins/com.welremex.quickbuild.bootstrap:../plugins/com.welremex.quickbuild.libs/*" com.welremex.quickbuild.bootstrap.Bootstrap

running() { [ -f $PID_FILE ] && kill -0 "$(cat $PID_FILE)" 2>/dev/null; }

case "$1" in
console)
	shift; exec "$@" ;;
start)
	if running; then echo "Already running (pid $(cat $PID_FILE))."; exit 1; fi
	mkdir -p ../logs
	shift; nohup "$@" > ../logs/console.log 2>&1 &
	echo $! > $PID_FILE
	echo "Started (pid $!); the log is in logs/quickbuild.log." ;;
stop)
	if ! running; then echo "Not running."; rm -f $PID_FILE; exit 0; fi
	pid=$(cat $PID_FILE)
	kill "$pid"
	i=0
	while kill -0 "$pid" 2>/dev/null; do
		i=$((i+1))
		if [ $i -ge 60 ]; then kill -9 "$pid"; fi
		sleep 1
	done
	rm -f $PID_FILE
	echo "Stopped." ;;
*)
	echo "Usage: $0 start|stop|console"; exit 1 ;;
esac
