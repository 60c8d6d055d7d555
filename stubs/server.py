#!/usr/bin/env python3
"""Stand-in for the Waypoint server, which can't be had here: registers devices against the owner
secret, keeps geofences and the fence manifest's version, records pings and identity claims (each
printed). Start: python3 stubs/server.py PORT OWNER_SECRET (port 0 takes a free one; the bound
address is printed first)."""
import json, sys, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

devices, fences, pings, claims = {}, {}, [], {}
state = {"version": 0, "next_id": 1}


class Handler(BaseHTTPRequestHandler):
    def route(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or "{}")
        device = devices.get(self.headers.get("Authorization", "").removeprefix("Bearer "))
        call, code, answer, record = f"{self.command} {self.path}", 200, {}, None
        if call == "POST /register":
            if body["secret"] == sys.argv[2]:
                answer["token"] = uuid.uuid4().hex
                devices[answer["token"]] = body["device"]
                record = f"registered {body['device']}"
            else:
                code, answer = 403, {"error": "wrong owner secret"}
        elif device is None:
            code, answer = 401, {"error": "device not registered"}
        elif call == "GET /manifest":
            answer = {"version": state["version"], "fences": list(fences.values())}
        elif call == "POST /geofences":
            answer["id"] = str(state["next_id"])
            fences[answer["id"]] = {"id": answer["id"], **{k: body[k] for k in ("name", "lat", "lng", "radius_m")}}
            state["next_id"] += 1
            state["version"] += 1
        elif call.startswith("DELETE /geofences/") and fences.pop(self.path.split("/")[-1], None):
            state["version"] += 1
        elif call == "POST /ping":
            pings.append((device, body["lat"], body["lng"], body["accuracy"]))
            answer["pings"] = sum(p[0] == device for p in pings)
            record = f"ping {device} {body['lat']},{body['lng']}"
        elif call == "POST /claim":
            claims[device] = time.strftime("%Y-%m-%d %H:%M:%S")
            answer["claim"] = f"identity {device} claimed at {claims[device]}"
            record = f"claim {device}"
        else:
            code, answer = 404, {"error": f"not found: {call}"}
        if record:
            print(record, flush=True)
        data = json.dumps(answer).encode()
        self.send_response(code)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_DELETE = route


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
print(f"listening on 127.0.0.1:{server.server_port}", flush=True)
server.serve_forever()
