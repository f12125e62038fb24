#!/bin/sh
# For tries: runs install/ in the foreground through the test-only TryServer, which hands the server's cache a
# community licence once its cache is filled, before the first page after the setup in the browser. Needs the build's
# distribution/target/test-classes. A plain start (install/bin/server.sh) refuses builds for want of a licence.
here="$(cd "$(dirname "$0")" && pwd)"
cd "$here/../../../install/bin" || exit 1
OPTS="-Djava.awt.headless=true -XX:+IgnoreUnrecognizedVMOptions -Dguice_custom_class_loading=OFF"
for each in java.base/java.lang java.base/java.util java.base/java.text java.base/java.lang.reflect java.base/java.io \
	java.base/java.net java.desktop/java.awt.font java.xml/com.sun.org.apache.xerces.internal.parsers \
	jdk.management/com.sun.management.internal; do OPTS="$OPTS --add-opens=$each=ALL-UNNAMED"; done
exec ${JAVA:-java} $OPTS -cp "../plugins/com.welremex.quickbuild.bootstrap:../plugins/com.welremex.quickbuild.libs/*:$here/../../target/test-classes" \
	com.welremex.quickbuild.it.TryServer
