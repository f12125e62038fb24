@echo off
rem Edits conf\node.properties (server, build agent or user agent settings) in a dialog.
set _REALPATH=%~dp0
cd /d "%_REALPATH%"
java -cp "%_REALPATH%../plugins/com.welremex.quickbuild.bootstrap";"%_REALPATH%../plugins/com.welremex.quickbuild.libs/*" com.welremex.quickbuild.bootstrap.Config %*
