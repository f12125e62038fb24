#!/bin/sh
# Upgrades an installation of an earlier version in place: upgrade.sh <absolute path of the old installation>.
# Stop both servers first. The steps run in child JVMs, which take the options given here.
cd "$(dirname "$0")" || exit 1
OPENS="java.base/java.lang java.base/java.util java.base/java.text java.base/java.lang.reflect java.base/java.io java.base/java.net
 java.desktop/java.awt.font java.xml/com.sun.org.apache.xerces.internal.parsers jdk.management/com.sun.management.internal"
OPTS="-Djava.awt.headless=true -XX:+IgnoreUnrecognizedVMOptions -Dguice_custom_class_loading=OFF"
for each in $OPENS; do OPTS="$OPTS --add-opens=$each=ALL-UNNAMED"; done
exec ${JAVA:-java} $OPTS $JAVA_OPTS -cp "../plugins/com.welremex.quickbuild.bootstrap:../plugins/com.welremex.quickbuild.libs/*" \
	com.welremex.quickbuild.bootstrap.Upgrade "$@"
