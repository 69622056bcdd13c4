#!/bin/sh
# Builds the app and runs its tests: every dependency and plugin is resolved first, then Maven
# runs offline in the isolated network namespace.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:resolve-plugins
scripts/isolated.sh mvn -B -o test "$@"
