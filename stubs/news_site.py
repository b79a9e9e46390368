#!/usr/bin/env python3
"""Stand-in for the news site's web service, for the example and manual tries: not the real service.

python3 stubs/news_site.py [port] serves on 127.0.0.1 (port 8080 unless given) until stopped. The
data sit in stubs/site/: service.json holds the profiles, readers' markers, forecasts and push
topics; any other path is the file at that path under stubs/site/. Push registrations live in memory.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

SITE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "site")
with open(os.path.join(SITE, "service.json")) as f:
    DATA = json.load(f)
V1 = "/tncms/webservice/v1"
following = {}  # registered token -> ids of the topics it follows


def notification(q):
    action, token = q.get("action"), q.get("token")
    if action == "register":
        following.setdefault(token, [])
        return True
    if action == "token_refresh":
        if q.get("old_token") not in following:
            return False
        following[q.get("new_token")] = following.pop(q.get("old_token"))
        return True
    if action == "topics":
        return [{"id": t, "title": DATA["topics"][t]} for t in following.get(token, [])]
    topics, topic = following.get(token), q.get("topic")
    if action == "subscribe" and topics is not None and topic in DATA["topics"]:
        if topic not in topics:
            topics.append(topic)
        return True
    if action == "unsubscribe" and topics and topic in topics:
        topics.remove(topic)
        return True
    return False


def answer(path, q):
    """The status and JSON document of a request."""
    if path == V1 + "/app/profile":
        versions = DATA["profiles"].get(q.get("id"), [])
        version = int(q.get("version", len(versions)))
        return (200, versions[version - 1]) if 0 < version <= len(versions) else (404, None)
    if path == V1 + "/video/get_recent_markers":
        markers = DATA["markers"].get(q.get("authtoken", ""))
        return (200, markers) if markers is not None else (401, None)
    if path == V1 + "/weather/forecast":
        forecast = DATA["weather"].get(q.get("zipcode"))
        return (200, forecast[q["type"]][:int(q["period"])]) if forecast else (404, None)
    if path == V1 + "/app/notification":
        return 200, notification(q)
    file = os.path.join(SITE, path.lstrip("/"))
    if not os.path.isfile(file):
        return 404, None
    with open(file) as f:
        return 200, json.load(f)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        status, document = answer(url.path, {k: v[0] for k, v in parse_qs(url.query).items()})
        body = json.dumps(document).encode() if status == 200 else b"{}"
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler).serve_forever()
