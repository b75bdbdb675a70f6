#!/usr/bin/env bash
# Starts the example host: example/run.sh OPERATION [key=value ...] (see Example.java and the README).
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -f target/classpath.txt ] || [ ! -d target/classes ]; then
	mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
fi
exec java -cp "target/classes:$(cat target/classpath.txt)" example/Example.java "$@"
