#!/bin/sh
# Edits conf/node.properties (server, build agent or user agent settings) in a dialog.
cd "$(dirname "$0")" || exit 1
exec ${JAVA:-java} -cp "../plugins/com.welremex.quickbuild.bootstrap:../plugins/com.welremex.quickbuild.libs/*" com.welremex.quickbuild.bootstrap.Config "$@"
