#!/usr/bin/env bash
# Makes target/stubs.jks once: the key store of the local server stand-ins (stubs/server) and the trust store of
# the test JVM (surefire argLine) and of the README start.
set -euo pipefail
ks=target/stubs.jks
[ -f $ks ] && exit 0
mkdir -p target
keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias stubs -dname CN=www.regatta.example \
  -ext SAN=dns:www.regatta.example,dns:www.marlin.example -keystore $ks -storepass changeit -keypass changeit
