#!/usr/bin/env python3
"""Stand-in for the Waypoint server, which can't be had here. It registers devices against the
owner secret, keeps geofences and the fence manifest's version, and records pings and identity
claims, answering only the calls that the app makes. Each record is printed to standard output.
Start: python3 stubs/server.py PORT OWNER_SECRET (port 0 takes a free one; the bound one is printed)"""
import json, sys, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

owner_secret = sys.argv[2]
devices, fences, pings, claims = {}, {}, [], {}
state = {"version": 0, "next_id": 1}


def say(line):
    print(line, flush=True)


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or "{}")
        call = (self.command, self.path)
        if call == ("POST", "/register"):
            if body.get("secret") != owner_secret:
                return self.answer(403, {"error": "wrong owner secret"})
            token = uuid.uuid4().hex
            devices[token] = body["device"]
            say(f"registered {body['device']}")
            return self.answer(200, {"token": token})
        device = devices.get(self.headers.get("Authorization", "").removeprefix("Bearer "))
        if device is None:
            return self.answer(401, {"error": "device not registered"})
        if call == ("GET", "/manifest"):
            return self.answer(200, {"version": state["version"], "fences": list(fences.values())})
        if call == ("POST", "/geofences"):
            fence_id = str(state["next_id"])
            state["next_id"] += 1
            fences[fence_id] = {"id": fence_id, **{k: body[k] for k in ("name", "lat", "lng", "radius_m")}}
            state["version"] += 1
            return self.answer(200, {"id": fence_id})
        if self.command == "DELETE" and self.path.startswith("/geofences/"):
            if fences.pop(self.path[len("/geofences/"):], None) is None:
                return self.answer(404, {"error": "no such geofence"})
            state["version"] += 1
            return self.answer(200, {})
        if call == ("POST", "/ping"):
            pings.append({"device": device, "lat": body["lat"], "lng": body["lng"], "accuracy": body["accuracy"]})
            say(f"ping {device} {body['lat']},{body['lng']}")
            return self.answer(200, {"pings": sum(p["device"] == device for p in pings)})
        if call == ("POST", "/claim"):
            claims[device] = time.strftime("%Y-%m-%d %H:%M:%S")
            say(f"claim {device}")
            return self.answer(200, {"claim": f"identity {device} claimed at {claims[device]}"})
        return self.answer(404, {"error": f"no such call: {self.command} {self.path}"})

    do_GET = do_POST = do_DELETE = route

    def log_message(self, *args):
        pass


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
say(f"listening on 127.0.0.1:{server.server_port}")
server.serve_forever()
