#!/usr/bin/env bash
# Builds the project and runs the short example: loads a SQL data file (default example/data.sql)
# into the stand-in database and runs the jobs through the project's classes.
# Usage: bash example/run.sh [data.sql]
set -euo pipefail
cd "$(dirname "$0")/.."
data=$(realpath "${1:-example/data.sql}")
mvn -q -B install -DskipTests
mvn -q -B dependency:build-classpath -pl 002_formplugin -Dmdep.outputFile=target/example.cp
cp="$(cat 002_formplugin/target/example.cp):002_formplugin/target/classes"
jshell --class-path "$cp" -R-Dexample.data="$data" example/example.jsh
