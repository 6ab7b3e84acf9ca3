#!/usr/bin/env bash
# Starts the stand-ins in the background from the project's root: the MQTT broker (mosquitto,
# TLS on 8883), the device middleware (stubs/middleware.py on 8080) and the firmware server
# (python3 -m http.server on 8081 over stubs/, which holds firmware/), then waits for their ports.
set -euo pipefail
[ -f certs/ca.crt ] || bash stubs/make-certs.sh
mosquitto -c stubs/mosquitto.conf > mosquitto.log 2>&1 &
python3 stubs/middleware.py 8080 > middleware.log 2>&1 &
python3 -m http.server 8081 --bind 127.0.0.1 --directory stubs > firmware-server.log 2>&1 &
for port in 8883 8080 8081; do
  for _ in $(seq 50); do (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
done
