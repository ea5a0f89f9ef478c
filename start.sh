#!/bin/sh
# Builds QuickTorWebServer and starts it in run/, laid out the way the Windows build sits: the jar
# beside data/, tor/tor.exe, nginx/nginx.exe and php/php-cgi.exe (the launchers from stubs/).
set -e
repo=$(cd "$(dirname "$0")" && pwd)
run="$repo/run"
(cd "$repo" && mvn -B -q -DskipTests package)
mkdir -p "$run/data" "$run/tor" "$run/nginx" "$run/php" "$run/www" "$run/appdata"
cp "$repo/target/QuickTorWebServer.jar" "$run/"
cp "$repo"/data/* "$run/data/"
cp "$repo/stubs/tor/tor.exe" "$run/tor/"
cp "$repo/stubs/nginx/nginx.exe" "$run/nginx/"
cp "$repo/stubs/php/php-cgi.exe" "$run/php/"
export PATH="$repo/stubs/bin:$PATH" APPDATA="$run/appdata"
cd "$run"
exec java -jar QuickTorWebServer.jar
