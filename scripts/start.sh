#!/bin/sh
# Starts the app in Robolectric, its host here, for the given number of seconds (default 5), in
# the isolated network namespace; prints the visible views and writes target/screen.png.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test dependency:resolve-plugins -Dtest=AppStartTest#none -Dsurefire.failIfNoSpecifiedTests=false
scripts/isolated.sh mvn -B -o -q test -Dtest=StartApp -Dseconds="${1:-5}" -DtrimStackTrace=false
