#!/bin/sh
# Builds the app and runs its tests: every dependency and plugin is resolved first (the test
# provider too, by a run that selects no test), then Maven runs offline in the isolated network
# namespace.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test dependency:resolve-plugins -Dtest=AppStartTest#none -Dsurefire.failIfNoSpecifiedTests=false
scripts/isolated.sh mvn -B -o test "$@"
