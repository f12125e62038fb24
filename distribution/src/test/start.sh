#!/bin/sh
# Starts a server from the install directory the build made (Bootstrap -> EquinoxAdapter -> Quickbuild, fresh H2
# database), checks that the UI answers with the first-run setup page, and stops it again.
cd "$(dirname "$0")/../../../install" || exit 1
rm -rf sampledb logs
bin/server.sh start || exit 1
i=0
until curl -s -L -c /tmp/qb-start-cookies -b /tmp/qb-start-cookies http://localhost:8810/ | grep -q '<title>Server Setup'; do
	i=$((i+1))
	if [ $i -ge 120 ] || ! kill -0 "$(cat logs/server.pid)" 2>/dev/null; then
		echo "The server did not answer with the setup page:"; tail -50 logs/console.log; bin/server.sh stop; exit 1
	fi
	sleep 1
done
echo "The server answers on port 8810 with the setup page."
bin/server.sh stop
