#!/usr/bin/env python3
"""Stand-in for the device middleware on the gateway (its REST API and event streams).

Devices come from devices.json beside this file; host info is read from this machine; device
configuration is kept in memory. POST /simulate/scan and /simulate/connection play the devices.
Usage: python3 stubs/middleware.py [port]   (default 8080)
"""
import json
import os
import platform
import queue
import shutil
import socket
import sys
import threading
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

devices = {}
roots = []
streams = {"scan": [], "status": []}
lock = threading.Lock()


def load(entries, parent_children):
    for entry in entries:
        devices[entry["id"]] = {"id": entry["id"], "model": entry["model"], "info": entry.get("info", {}),
                                "children": [], "connected": True, "config": {}, "scans": 0}
        parent_children.append(entry["id"])
        load(entry.get("children", []), devices[entry["id"]]["children"])


def tree(device_id):
    device = devices[device_id]
    return {"id": device_id, "model": device["model"],
            "children": [tree(c) for c in device["children"] if devices[c]["connected"]]}


def host_info():
    meminfo = {}
    with open("/proc/meminfo") as f:
        for line in f:
            name, value = line.split(":", 1)
            meminfo[name] = int(value.split()[0]) // 1024
    disk = shutil.disk_usage("/")
    return {"hostname": socket.gethostname(), "osName": platform.system(), "osVersion": platform.release(),
            "osArch": platform.machine(), "cpuCores": os.cpu_count(), "cpuLoad": os.getloadavg()[0],
            "physicalMemoryFreeMB": meminfo["MemAvailable"], "physicalMemoryTotalMB": meminfo["MemTotal"],
            "diskInfo": [{"path": "/", "totalMB": disk.total >> 20, "freeMB": disk.free >> 20}],
            "networkInterfaces": [name for _, name in socket.if_nameindex()]}


def push(stream, event):
    with lock:
        for q in streams[stream]:
            q.put(event)


def firmware_update(device_id, request):
    path = urllib.parse.urlparse(request.get("fileUri", "")).path
    if not os.path.isfile(path):
        return 400, {"code": 400, "message": "Firmware file not found"}

    def install():
        command_id = request.get("commandId")
        push("status", {"deviceID": device_id, "eventType": "UPDATE_STATUS",
                        "value": {"code": 202, "message": "Installing firmware", "commandId": command_id}})
        devices[device_id]["info"]["firmware"] = os.path.basename(path)
        push("status", {"deviceID": device_id, "eventType": "UPDATE_STATUS",
                        "value": {"code": 200, "message": "Firmware update success", "commandId": command_id}})

    threading.Timer(0.2, install).start()
    return 202, {"code": 202, "message": "Firmware update started", "content": {"fileUri": request.get("fileUri")}}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def ok(self, content):
        self.reply(200, {"code": 200, "message": "OK", "content": content})

    def body(self):
        data = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        return json.loads(data) if data.strip() else None

    def route(self):
        parts = self.path.strip("/").split("/")
        device_id = parts.pop(1) if parts[0] == "devices" and len(parts) > 1 else None
        if device_id is not None and device_id not in devices:
            return self.reply(404, {"code": 404, "message": f"Unknown device {device_id}"})
        handler = getattr(self, f"{self.command.lower()}_{'_'.join(parts[:2])}", None)
        if handler is None:
            return self.reply(404, {"code": 404, "message": f"No route {self.command} {self.path}"})
        try:
            handler(*[device_id] if device_id else [])
        except ValueError as e:
            self.reply(400, {"code": 400, "message": f"Invalid body: {e}"})

    do_GET = do_PUT = do_POST = route

    def get_host(self):
        self.ok(host_info())

    def get_devices(self, device_id=None):
        self.ok(tree(device_id) if device_id else [tree(d) for d in roots if devices[d]["connected"]])

    def get_devices_info(self, device_id):
        self.ok(devices[device_id]["info"])

    def get_devices_health(self, device_id):
        self.ok({"connected": devices[device_id]["connected"]})

    def get_devices_stats(self, device_id):
        self.ok({"scans": devices[device_id]["scans"]})

    def get_devices_config(self, device_id):
        self.reply(200, {"code": 200, "message": "Get config success", "content": devices[device_id]["config"]})

    def put_devices_config(self, device_id):
        devices[device_id]["config"].update(self.body())
        self.reply(200, {"code": 200, "message": "Set config success", "content": devices[device_id]["config"]})

    def post_devices_commands(self, device_id):
        name = self.path.rstrip("/").rsplit("/", 1)[1]
        payload = self.body()
        if name == "firmwareupdate":
            return self.reply(*firmware_update(device_id, payload or {}))
        self.reply(200, {"code": 200, "message": f"{name} done", "content": payload})

    def post_simulate_scan(self):
        event = self.body()
        if event["deviceID"] not in devices:
            return self.reply(404, {"code": 404, "message": "Unknown device"})
        devices[event["deviceID"]]["scans"] += 1
        push("scan", event)
        self.ok(event)

    def post_simulate_connection(self):
        event = self.body()
        device_id = event["deviceID"]
        if device_id not in devices:
            if "model" not in event:
                return self.reply(404, {"code": 404, "message": "Unknown device"})
            load([{"id": device_id, "model": event["model"]}], roots)
        devices[device_id]["connected"] = event["connected"]
        push("status", {"deviceID": device_id, "eventType": "DEVICE_CONNECTION_STATUS",
                        "value": {"id": device_id, "connected": event["connected"]}})
        self.ok(tree(device_id))

    def get_events_scan(self):
        self.events("scan")

    def get_events_status(self):
        self.events("status")

    def events(self, stream):
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        q = queue.Queue()
        with lock:
            streams[stream].append(q)
        try:
            while True:
                try:
                    self.wfile.write(f"data: {json.dumps(q.get(timeout=15))}\n\n".encode())
                except queue.Empty:
                    self.wfile.write(b": keep-alive\n\n")
                self.wfile.flush()
        except OSError:
            pass
        finally:
            with lock:
                streams[stream].remove(q)


if __name__ == "__main__":
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "devices.json")) as f:
        load(json.load(f), roots)
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
