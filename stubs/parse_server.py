#!/usr/bin/env python3
"""Stand-in for the app's parse server, which is outside this repository (Python 3 standard library only).

    python3 stubs/parse_server.py [port]      (default 8000, on 127.0.0.1)

GET serves the files of the folder it was started in, in place of the video sites, which can't be had here.
POST /api/parse takes JSON {"url", "quality"}, fetches the url and answers:
  a video: {"title", "video_url"}; a picture: {"title", "images": [url]};
  an HTML page: the <title>, the <video>/<source> src (by quality where several carry a height),
  else the <img> srcs as "images"; a failed fetch: 400 {"detail"}; no url: 422 {"detail"}.
"""
import json
import os
import sys
import urllib.request
from html.parser import HTMLParser
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urljoin, urlparse

MAX_HEIGHT = {"high": None, "medium": 720, "low": 480}


class PageParser(HTMLParser):
    def __init__(self):
        super().__init__()
        self.title = ""
        self.in_title = False
        self.videos = []  # (height or None, src)
        self.images = []

    def handle_starttag(self, tag, attrs):
        attrs = dict(attrs)
        if tag == "title":
            self.in_title = True
        elif tag in ("video", "source") and attrs.get("src"):
            height = attrs.get("height")
            self.videos.append((int(height) if height and height.isdigit() else None, attrs["src"]))
        elif tag == "img" and attrs.get("src"):
            self.images.append(attrs["src"])

    def handle_endtag(self, tag):
        if tag == "title":
            self.in_title = False

    def handle_data(self, data):
        if self.in_title:
            self.title += data


def pick_video(videos, quality):
    sized = [v for v in videos if v[0] is not None]
    if not sized:
        return videos[0][1]
    limit = MAX_HEIGHT.get(quality)
    fitting = [v for v in sized if limit is None or v[0] <= limit]
    if not fitting:
        return min(sized)[1]
    return max(fitting)[1]


def parse(url, quality):
    with urllib.request.urlopen(url, timeout=10) as resp:
        ctype = resp.headers.get_content_type()
        name = os.path.splitext(os.path.basename(urlparse(url).path))[0] or "video"
        if ctype.startswith("video/"):
            return {"title": name, "video_url": url}
        if ctype.startswith("image/"):
            return {"title": name, "images": [url]}
        page = PageParser()
        page.feed(resp.read().decode(resp.headers.get_content_charset() or "utf-8", "replace"))
    answer = {"title": page.title.strip() or name}
    if page.videos:
        answer["video_url"] = urljoin(url, pick_video(page.videos, quality))
    elif page.images:
        answer["images"] = [urljoin(url, src) for src in page.images]
    return answer


class Handler(SimpleHTTPRequestHandler):
    def do_POST(self):
        if urlparse(self.path).path != "/api/parse":
            self.send_error(404)
            return
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            url = body["url"]
        except (ValueError, KeyError, TypeError):
            self.answer(422, {"detail": "body needs JSON with \"url\""})
            return
        try:
            self.answer(200, parse(url, body.get("quality", "high")))
        except Exception as e:
            self.answer(400, {"detail": "fetch failed: %s" % e})

    def answer(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
