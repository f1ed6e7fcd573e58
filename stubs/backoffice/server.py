#!/usr/bin/env python3
"""Stand-in for the event's backoffice REST API, used to run and test the app on this machine.

It serves every endpoint of src/main/java/pt/aldalor/backend/services/APIInterface.kt under
http://127.0.0.1:<port>/api/ (event id 11), with the request and answer shapes BackOffice sends
and reads, and the images it names under http://<Host>/images/<file>. It also answers the two
outside APIs the app calls, from the seed's "tweets" and "videos": Twitter's user timeline under
/twitter/ (the app's "TWITTER_URL" setting) and the YouTube Data API v3 under /youtube/ (the
"YOUTUBE_URL" setting, the server's root). It starts from seed.json,
keeps in memory whatever the app posts (users, pictures, likes, feed posts and comments, ad
counts, push tokens, ...) and serves what it stores. Nothing is written to disk.

Start:  python3 stubs/backoffice/server.py [--port 8089] [--seed FILE]   (or BACKOFFICE_PORT=8089)
Python 3 standard library only.
"""
import argparse
import base64
import binascii
import json
import os
import re
import secrets
import sys
import threading
import unicodedata
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
IMAGE_DIR = os.path.join(HERE, "images")
EVENT_ID = "11"
ISO = "%Y-%m-%dT%H:%M:%S"          # Item dates (CREATED_ON, DATE, LAST_UPDATE_ON), UTC
SPACED = "%Y-%m-%d %H:%M:%S"       # Publicity START_DATE / END_DATE
IMG_RE = re.compile(r"^images/[\w.-]+$")
REL_RE = re.compile(r"^@([+-]?\d+)d(?: (\d\d?):(\d\d)(?::(\d\d))?)?$")
# collection -> does the model carry LAST_UPDATE_ON (filled from the modification time)
COLLECTIONS = {"info": True, "subcategories": True, "calendar": True, "interest_points": False,
               "publicity": False, "countries": False, "teams": False, "participants": False,
               "categories": False, "classifications": False}


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def now():
    return datetime.now(timezone.utc)


def strip_accents(s):
    return "".join(c for c in unicodedata.normalize("NFD", s or "") if not unicodedata.combining(c))


def same_text(a, b):
    return strip_accents(a).strip().lower() == strip_accents(b).strip().lower()


def parse_date(text):
    """Parses the `date` param: ISO with or without fraction, 'Z', offset or a space for 'T'."""
    t = (text or "").strip().replace(" ", "T")
    if t.endswith("Z"):
        t = t[:-1] + "+00:00"
    try:
        d = datetime.fromisoformat(t)
    except ValueError:
        raise ApiError(400, "bad date: %r" % text)
    return d if d.tzinfo else d.replace(tzinfo=timezone.utc)


def fmt_now():
    """The answer's "date": what the app sends back as `date` on its next sync."""
    t = now()
    return t.strftime(ISO) + ".%03dZ" % (t.microsecond // 1000)


def field(d, *names, default=None):
    """Reads a key case-insensitively (the app's bodies mix "Email", "email", "USER_ID"...)."""
    if not isinstance(d, dict):
        return default
    low = {k.lower(): v for k, v in d.items()}
    for n in names:
        if n.lower() in low:
            return low[n.lower()]
    return default


def as_int(v, name):
    try:
        return int(v)
    except (TypeError, ValueError):
        raise ApiError(400, "%s must be an integer" % name)


def is_true(v):
    return v is True or str(v).lower() in ("true", "1")


class Store:
    """All data, in memory. One lock serialises requests."""

    def __init__(self, seed_path):
        self.lock = threading.Lock()
        self.started = now()
        with open(seed_path, encoding="utf-8") as f:
            self.seed = seed = json.load(f)
        self.files = sorted(n for n in os.listdir(IMAGE_DIR) if n.endswith(".png"))
        self.uploads = {}              # name -> (bytes, content type)
        self.tokens = {}               # access token -> expiry
        self.push_tokens = {}          # token -> body the app sent
        self.registrations = []        # Info/PostInfo bodies
        self.recoveries = []           # Password recovery requests
        self.coords = {}               # user id -> last coordinates
        self.items = {n: {r["ID"]: r for r in (self.prepare(n, self.resolve(x)) for x in seed.get(n, []))}
                      for n in COLLECTIONS}
        self.deletes = {n: [(i, self.started) for i in seed.get("deleted", {}).get(n, [])]
                        for n in COLLECTIONS}
        self.users = {u["User_ID"]: dict({"_password": ""}, **u) for u in seed.get("users", [])}
        self.posts = {p["ID"]: dict(p, _likes=set(p.get("_likes", [])))
                      for p in map(self.resolve, seed.get("feed", []))}
        self.next_post_id = max(self.posts, default=0) + 1

    # ---- seed helpers -------------------------------------------------------------------------
    def resolve(self, value, key=""):
        """Turns '@+Nd HH:MM' into a date relative to the start day, recursively."""
        if isinstance(value, dict):
            return {k: self.resolve(v, k) for k, v in value.items()}
        if isinstance(value, list):
            return [self.resolve(v, key) for v in value]
        m = REL_RE.match(value) if isinstance(value, str) else None
        if not m:
            return value
        day = self.started.replace(hour=0, minute=0, second=0, microsecond=0)
        d = day + timedelta(days=int(m.group(1)), hours=int(m.group(2) or 0),
                            minutes=int(m.group(3) or 0), seconds=int(m.group(4) or 0))
        return d.strftime(SPACED if key in ("START_DATE", "END_DATE") else ISO)

    def images(self, lst):
        out = []
        for i, im in enumerate(lst or []):
            if isinstance(im, str):
                name = os.path.basename(im)
                if name not in self.files:
                    raise SystemExit("seed names a missing image: images/" + name)
                im = {"ID": self.files.index(name) + 1, "SOURCE_LINK": "images/" + name, "ORDER": i}
            out.append(im)
        return out

    def prepare(self, name, rec):
        rec["_mod"] = self.started
        if name != "publicity":
            rec["Images_many"] = self.images(rec.get("Images_many"))
        for t in rec.get("Trials_many", []):
            t["Images_many"] = self.images(t.get("Images_many"))
        if name in ("info", "calendar", "subcategories", "interest_points"):
            rec.setdefault("TITLE", "")
            rec.setdefault("DESCRIPTION", "")
            rec.setdefault("HTML", "<p>%s</p>" % rec["DESCRIPTION"])
            rec.setdefault("CREATED_ON", self.started.strftime(ISO))
        if name == "info":
            opts = rec.get("OPTIONS") or {}
            if isinstance(opts, dict):
                opts = [{"ID": rec["ID"] * 10 + i, "NAME": k, "VALUE": v}
                        for i, (k, v) in enumerate(opts.items())]
            rec["OPTIONS"] = opts
            rec["HIGHLIGHTED"] = is_true(rec.get("HIGHLIGHTED", False))
            rec.setdefault("ORDER_VALUE", rec["ID"])
            rec.setdefault("SUBCATEGORY_ID", 0)
            rec.setdefault("SHOW_TITLE", True)
            rec["_likes"] = set(rec.get("_likes", []))
        if name == "calendar":
            rec["HIGHLIGHTED"] = is_true(rec.get("HIGHLIGHTED", False))
        return rec

    # ---- output -------------------------------------------------------------------------------
    def out(self, rec, host, name=None):
        """A copy fit to send: no server-only keys, computed fields, absolute image URLs."""
        d = {k: v for k, v in rec.items() if not k.startswith("_")}
        if name and COLLECTIONS.get(name):
            d["LAST_UPDATE_ON"] = rec["_mod"].strftime(ISO)
        if name == "info":
            d["LIKES"] = len(rec["_likes"])
        return absolute(d, host)

    def post_out(self, p, host, viewer):
        def who(uid):
            return self.users.get(uid, {})
        d = {"ID": p["ID"], "USER_ID": p["USER_ID"], "USER_NAME": who(p["USER_ID"]).get("Name"),
             "USER_PICTURE": who(p["USER_ID"]).get("Picture"), "TEXT": p.get("TEXT", ""),
             "PHOTO": p.get("PHOTO", ""), "CREATED_ON": p["CREATED_ON"],
             "LIKES": len(p["_likes"]), "LIKED": viewer in p["_likes"], "STATE": p.get("STATE", 1),
             "Comments": [{"USER_ID": c["USER_ID"], "USER_NAME": who(c["USER_ID"]).get("Name"),
                           "USER_PHOTO": who(c["USER_ID"]).get("Picture"), "TEXT": c["TEXT"],
                           "CREATED_ON": c["CREATED_ON"]}
                          for c in sorted(p.get("Comments", []), key=lambda c: c["CREATED_ON"],
                                          reverse=True)]}
        return absolute(d, host)

    # ---- shared logic -------------------------------------------------------------------------
    def updates(self, name, q, host, keep=lambda r: True):
        since = parse_date(arg(q, "date", required=True))
        page = as_int(arg(q, "page", "0"), "page")
        records = max(1, as_int(arg(q, "records", "100"), "records"))
        lang_id = self.seed.get("languages", {}).get(arg(q, "lang", ""))
        rows = [r for _, r in sorted(self.items[name].items())
                if r["_mod"] > since and keep(r)
                and (lang_id is None or r.get("LANGUAGE_ID") in (None, lang_id))]
        rows = rows[page * records:(page + 1) * records]
        deletes = [{"DELETED_ID": i} for i, when in self.deletes[name] if when > since]
        return {"date": fmt_now(), "updates": [self.out(r, host, name) for r in rows],
                "deletes": deletes if page == 0 else []}

    def user(self, uid, status=400):
        u = self.users.get(as_int(uid, "user_id"))
        if u is None:
            raise ApiError(status, "unknown user %s" % uid)
        return u

    def post(self, pid):
        p = self.posts.get(as_int(pid, "post_id"))
        if p is None:
            raise ApiError(404, "no post %s" % pid)
        return p

    def save_picture(self, value, prefix):
        """A data URL or bare base64 becomes an in-memory image; a URL is kept as it is."""
        if not value:
            return ""
        if re.match(r"^https?://", value) or IMG_RE.match(value):
            return value
        data = value.split(",", 1)[1] if value.startswith("data:") else value
        try:
            raw = base64.b64decode(re.sub(r"\s", "", data), validate=True)
        except (binascii.Error, ValueError):
            raise ApiError(400, "picture is not base64 or a data URL")
        ext, ctype = ("png", "image/png") if raw[:4] == b"\x89PNG" else \
            ("gif", "image/gif") if raw[:3] == b"GIF" else ("jpg", "image/jpeg")
        name = "%s_%d.%s" % (prefix, len(self.uploads) + 1, ext)
        self.uploads[name] = (raw, ctype)
        return "images/" + name


def absolute(value, host):
    """'images/x.png' -> 'http://<Host>/images/x.png', recursively."""
    if isinstance(value, dict):
        return {k: absolute(v, host) for k, v in value.items()}
    if isinstance(value, list):
        return [absolute(v, host) for v in value]
    if isinstance(value, str) and IMG_RE.match(value):
        return "http://%s/%s" % (host, value)
    return value


def arg(q, name, default=None, required=False):
    v = q.get(name, [None])[0]
    if v is None or (v == "" and required):
        if required:
            raise ApiError(400, "missing query parameter %s" % name)
        return default
    return v


# ---- endpoints: each takes (store, query, body, host) and returns (status, JSON value or None) ----

def token(s, q, b, host):
    if field(b, "grant_type") != "password":
        raise ApiError(400, "unsupported_grant_type")
    if not field(b, "username") or not field(b, "password"):
        raise ApiError(400, "invalid_grant: username and password are required")
    t = secrets.token_urlsafe(24)
    s.tokens[t] = now() + timedelta(seconds=1800)
    return 200, {"access_token": t, "token_type": "bearer", "expires_in": 1800}

def update_priority(s, q, b, host):
    version = as_int(arg(q, "version", required=True), "version")
    latest = s.seed.get("latest_version_code")
    if latest is not None and version >= latest:
        return 200, 0
    return 200, int(s.seed.get("update_priority", 0))

def store_link(s, q, b, host):
    return 200, dict(s.seed.get("store_links", {}))

USER_FIELDS = (("Name", ("Name",)), ("Email", ("Email",)), ("PHONE", ("PHONE",)), ("OPT1", ("OPT1",)),
               ("OPT2", ("OPT2",)), ("Trace", ("Trace", "TRACED")), ("_password", ("Password",)))

def fill_user(s, u, b):
    for key, names in USER_FIELDS:
        if field(b, *names) is not None:
            u[key] = field(b, *names)
    if field(b, "IS_PUBLIC") is not None:
        u["IS_PUBLIC"] = is_true(field(b, "IS_PUBLIC"))
    if field(b, "Picture", "PICTURE"):
        u["Picture"] = s.save_picture(field(b, "Picture", "PICTURE"), "user%d" % u["User_ID"])
    return u

def register(s, q, b, host):
    email, password = field(b, "Email"), field(b, "Password")
    if not email or not password:
        raise ApiError(400, "Email and Password are required")
    if any(same_text(u["Email"], email) for u in s.users.values()):
        raise ApiError(409, "email already registered")
    uid = max(s.users, default=0) + 1
    s.users[uid] = fill_user(s, {"User_ID": uid, "Name": "", "Picture": None, "Trace": None, "PHONE": "",
                                 "OPT1": "", "OPT2": "", "IS_PUBLIC": False}, b)
    return 200, s.out(s.users[uid], host)

def login(s, q, b, host):
    email, password = field(b, "email"), field(b, "password")
    if not email or password is None:
        raise ApiError(400, "email and password are required")
    u = next((u for u in s.users.values() if same_text(u["Email"], email)), None)
    if u is None:
        raise ApiError(401, "unknown user")
    if u["_password"] != password:
        raise ApiError(401, "wrong password")
    return 200, s.out(u, host)

def update_user(s, q, b, host):
    u = s.user(arg(q, "user_id", required=True), 404)
    email = field(b, "Email")
    if email and any(same_text(o["Email"], email) and o is not u for o in s.users.values()):
        raise ApiError(409, "email already registered")
    return 200, s.out(fill_user(s, u, b), host)

def update_picture(s, q, b, host):
    u = s.user(field(b, "USER_ID", "user_id"), 404)
    if not field(b, "PICTURE"):
        raise ApiError(400, "PICTURE is required")
    u["Picture"] = s.save_picture(field(b, "PICTURE"), "user%d" % u["User_ID"])
    return 200, absolute(u["Picture"], host)        # a JSON string, as Call<String> wants

def recover_password(s, q, b, host):
    email = arg(q, "email", required=True)
    if not any(same_text(u["Email"], email) for u in s.users.values()):
        raise ApiError(404, "no user with that email")
    s.recoveries.append({"email": email, "on": now().strftime(ISO)})
    return 200, None

def all_users(s, q, b, host):
    return 200, [s.out(u, host) for _, u in sorted(s.users.items())]

def post_coords(s, q, b, host):
    uid = as_int(arg(q, "user_id", required=True), "user_id")
    s.coords[uid] = {"ID": as_int(arg(q, "id", "0"), "id"), "USER_ID": uid,
                     "LATITUDE": arg(q, "latitude", required=True),
                     "LONGITUDE": arg(q, "longitude", required=True),
                     "CREATED_BY": arg(q, "created_by"), "CREATED_ON": now().strftime(ISO)}
    return 200, None

def users_coords(s, q, b, host):
    out = []
    for uid, c in sorted(s.coords.items()):
        u = s.users.get(uid, {})
        out.append(dict(c, Name=u.get("Name"), Picture=absolute(u.get("Picture"), host)))
    return 200, out

def info_updates(s, q, b, host):
    theme = arg(q, "theme", required=True)
    return 200, s.updates("info", q, host, lambda r: same_text(r.get("CATEGORY"), theme))

def highlights(s, q, b, host):
    tag = arg(q, "tag")
    if tag:
        return 200, s.updates("info", q, host, lambda r: same_text(r.get("TAG"), tag))
    return 200, s.updates("info", q, host, lambda r: r["HIGHLIGHTED"])

def subcategories(s, q, b, host):
    theme = arg(q, "theme", required=True)
    return 200, s.updates("subcategories", q, host, lambda r: same_text(r.get("PARENT_NAME"), theme))

def plain_updates(name):
    return lambda s, q, b, host: (200, s.updates(name, q, host))

def clicks(s, q, b, host):
    ads = field(b, "ADS")
    if not isinstance(ads, list):
        raise ApiError(400, "ADS must be a list")
    for ad in ads:
        pub = s.items["publicity"].get(field(ad, "ID"))
        if pub is not None:
            pub["_prints"] = pub.get("_prints", 0) + as_int(field(ad, "PRINTS", default=0), "PRINTS")
            pub["_clicks"] = pub.get("_clicks", 0) + as_int(field(ad, "CLICKS", default=0), "CLICKS")
    return 200, None

def register_event(s, q, b, host):
    s.registrations.append({"theme": arg(q, "theme"), "emp_id": arg(q, "emp_id"), "user": b,
                            "on": now().strftime(ISO)})
    return 200, None

def like_info(liked):
    def handler(s, q, b, host):
        item = s.items["info"].get(as_int(field(b, "info_id"), "info_id"))
        if item is None:
            raise ApiError(404, "no info item %s" % field(b, "info_id"))
        uid = s.user(field(b, "user_id"))["User_ID"]
        (item["_likes"].add if liked else item["_likes"].discard)(uid)
        item["_mod"] = now()
        return 200, len(item["_likes"])
    return handler

def user_likes(s, q, b, host):
    uid = as_int(arg(q, "user_id", required=True), "user_id")
    return 200, [{"INFO_ID": i, "USER_ID": uid}
                 for i, r in sorted(s.items["info"].items()) if uid in r["_likes"]]

def feed(own):
    def handler(s, q, b, host):
        uid = arg(q, "user_id")
        viewer = as_int(uid, "user_id") if uid else None
        if own and viewer is None:
            return 200, []
        page = as_int(arg(q, "page", "0"), "page")
        records = max(1, as_int(arg(q, "records", "100"), "records"))
        posts = [p for p in s.posts.values()
                 if (p["USER_ID"] == viewer if own else p.get("STATE", 1) == 1)]
        posts.sort(key=lambda p: (p["CREATED_ON"], p["ID"]), reverse=True)
        return 200, [s.post_out(p, host, viewer) for p in posts[page * records:(page + 1) * records]]
    return handler

def like_post(liked):
    def handler(s, q, b, host):
        p = s.post(arg(q, "post_id", required=True))
        uid = s.user(arg(q, "user_id", required=True))["User_ID"]
        (p["_likes"].add if liked else p["_likes"].discard)(uid)
        return 200, None
    return handler

def own_post(s, q):
    p = s.post(arg(q, "post_id", required=True))
    if as_int(arg(q, "user_id", required=True), "user_id") != p["USER_ID"]:
        raise ApiError(403, "only the author may change this post")
    return p

def delete_post(s, q, b, host):
    del s.posts[own_post(s, q)["ID"]]
    return 200, None

def edit_post(s, q, b, host):
    p = own_post(s, q)
    if field(b, "text") is not None:
        p["TEXT"] = field(b, "text")
    if field(b, "photo") is not None:
        p["PHOTO"] = s.save_picture(field(b, "photo"), "post%d" % p["ID"])
    return 200, None

def new_post(s, q, b, host):
    u = s.user(field(b, "user_id"))
    text, photo = field(b, "text", default="") or "", field(b, "photo", default="") or ""
    if not text and not photo:
        raise ApiError(400, "text or photo is required")
    pid, s.next_post_id = s.next_post_id, s.next_post_id + 1       # ids are never reused
    p = {"ID": pid, "USER_ID": u["User_ID"], "TEXT": text, "PHOTO": s.save_picture(photo, "post%d" % pid),
         "CREATED_ON": now().strftime(ISO), "STATE": s.seed.get("new_post_state", 1),
         "_likes": set(), "Comments": []}
    s.posts[pid] = p
    return 200, s.post_out(p, host, u["User_ID"])

def comment_post(s, q, b, host):
    p = s.post(arg(q, "post_id", required=True))
    u = s.user(field(b, "user_id"))
    if not field(b, "text"):
        raise ApiError(400, "text is required")
    p.setdefault("Comments", []).append({"USER_ID": u["User_ID"], "TEXT": field(b, "text"),
                                         "CREATED_ON": now().strftime(ISO)})
    return 200, None

def params(s, q, b, host):
    return 200, [dict(p) for p in s.seed.get("params", [])]

def push_token(s, q, b, host):
    if not field(b, "token"):
        raise ApiError(400, "token is required")
    s.push_tokens[field(b, "token")] = b
    return 200, None

# ---- outside /api/: Twitter REST API v1.1 and YouTube Data API v3, in their answers' shapes ----

def user_timeline(s, q, b, host):
    name = arg(q, "screen_name", required=True)
    count = max(1, as_int(arg(q, "count", "20"), "count"))
    since = as_int(arg(q, "since_id", "0"), "since_id")
    tweets = sorted((s.resolve(t) for t in s.seed.get("tweets", [])
                     if same_text(t["screen_name"], name) and t["id"] > since),
                    key=lambda t: t["created_at"], reverse=True)
    return 200, [{"id": t["id"], "id_str": str(t["id"]), "text": t["text"],
                  "created_at": datetime.strptime(t["created_at"], ISO).strftime("%a %b %d %H:%M:%S +0000 %Y"),
                  "user": {"name": t["name"], "screen_name": t["screen_name"]}} for t in tweets[:count]]

def youtube_list(s, q, host, kind, videos, resource):
    """One page of videos; the page token is the position of the page's first video."""
    size = min(50, max(1, as_int(arg(q, "maxResults", "5"), "maxResults")))
    start = as_int(arg(q, "pageToken", "0"), "pageToken")
    items = []
    for v in videos[start:start + size]:
        snippet = {"publishedAt": v["published_at"] + "Z", "channelId": v["channel"], "title": v["title"],
                   "description": v["description"],
                   "thumbnails": {size_name: {"url": v["thumbnail"]} for size_name in ("default", "medium", "high")}}
        items.append(resource(v, snippet))
    answer = {"kind": "youtube#%sListResponse" % kind, "items": items,
              "pageInfo": {"totalResults": len(videos), "resultsPerPage": size}}
    if start + size < len(videos):
        answer["nextPageToken"] = str(start + size)
    return 200, absolute(answer, host)

def youtube_search(s, q, b, host):
    channel = arg(q, "channelId", required=True)
    videos = sorted((s.resolve(v) for v in s.seed.get("videos", []) if v["channel"] == channel),
                    key=lambda v: v["published_at"], reverse=True)
    return youtube_list(s, q, host, "search", videos, lambda v, snippet: {
        "kind": "youtube#searchResult", "id": {"kind": "youtube#video", "videoId": v["id"]}, "snippet": snippet})

def youtube_playlist_items(s, q, b, host):
    playlist = arg(q, "playlistId", required=True)
    videos = [s.resolve(v) for v in s.seed.get("videos", []) if playlist in v.get("playlists", [])]
    return youtube_list(s, q, host, "playlistItem", videos, lambda v, snippet: {
        "kind": "youtube#playlistItem", "snippet": dict(snippet, playlistId=playlist,
                                                        resourceId={"kind": "youtube#video", "videoId": v["id"]})})

# (method, lower-case path) -> handler. A trailing /11 is dropped first; another number is an unknown event.
ROUTES = {
    ("POST", "security/token"): token,
    ("GET", "user/getupdatepriority"): update_priority,
    ("GET", "user/getstorelink"): store_link,
    ("POST", "user/register2"): register,
    ("POST", "user/login"): login,
    ("POST", "user/updateuser"): update_user,
    ("POST", "user/updateuserpicture"): update_picture,
    ("POST", "user/recoverpassword"): recover_password,
    ("GET", "user/getallusers"): all_users,
    ("POST", "trace/postusercoords"): post_coords,
    ("GET", "trace/getuserscoords"): users_coords,
    ("GET", "info/getupdatesanddeletes"): info_updates,
    ("GET", "info/getupdatesanddeleteshighlights"): highlights,
    ("GET", "info/getupdatesanddeletessubcategories"): subcategories,
    ("GET", "agenda/getupdatesanddeletes"): plain_updates("calendar"),
    ("GET", "interestpoint/getupdatesanddeletes"): plain_updates("interest_points"),
    ("GET", "publicity/getupdatesanddeletes"): plain_updates("publicity"),
    ("POST", "publicity/postclicksandimpressions"): clicks,
    ("GET", "classification/getupdatesanddeletesclassifications"): plain_updates("classifications"),
    ("GET", "classification/getupdatesanddeletescategories"): plain_updates("categories"),
    ("GET", "classification/getupdatesanddeletesparticipants"): plain_updates("participants"),
    ("GET", "classification/getupdatesanddeletesteams"): plain_updates("teams"),
    ("GET", "classification/getupdatesanddeletescountries"): plain_updates("countries"),
    ("POST", "info/postinfo"): register_event,
    ("POST", "info/postlike"): like_info(True),
    ("POST", "info/postdislike"): like_info(False),
    ("GET", "info/getlikesbyuser"): user_likes,
    ("GET", "feed/getfeedpostsfromuser"): feed(True),
    ("GET", "feed/getfeedposts"): feed(False),
    ("POST", "feed/postfeedlike"): like_post(True),
    ("POST", "feed/postfeeddislike"): like_post(False),
    ("GET", "feed/deletefeedpost"): delete_post,
    ("POST", "feed/editfeedpost"): edit_post,
    ("POST", "feed/postfeedpost"): new_post,
    ("POST", "feed/postfeedcomment"): comment_post,
    ("GET", "parameter/getparamsbyevent"): params,
    ("POST", "token/posttokenv2"): push_token,
    ("GET", "twitter/1.1/statuses/user_timeline.json"): user_timeline,
    ("GET", "youtube/v3/search"): youtube_search,
    ("GET", "youtube/v3/playlistitems"): youtube_playlist_items,
}
OUTSIDE_API = ("/twitter/", "/youtube/")      # served from the server's root, not under /api/


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store = None

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def send(self, status, payload, ctype="application/json; charset=utf-8"):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def send_json(self, status, value):
        self.send(status, b"" if value is None else json.dumps(value).encode("utf-8"))

    def handle_any(self, method):
        url = urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            if url.path.startswith("/images/") and method == "GET":
                return self.image(os.path.basename(url.path))
            if not url.path.startswith(("/api/",) + OUTSIDE_API):
                raise ApiError(404, "everything is under /api/, /images/, /twitter/ and /youtube/")
            path = url.path[len("/api/"):].strip("/") if url.path.startswith("/api/") else url.path.strip("/")
            parts = path.split("/")
            if len(parts) == 3 and parts[2].isdigit():
                if parts[2] != EVENT_ID:
                    raise ApiError(404, "unknown event %s" % parts[2])
                path = "/".join(parts[:2])
            handler = ROUTES.get((method, path.lower()))
            if handler is None:
                other = "POST" if method == "GET" else "GET"
                raise ApiError(405 if (other, path.lower()) in ROUTES else 404,
                               "no endpoint %s %s" % (method, path))
            q = parse_qs(url.query, keep_blank_values=True)
            if "event_id" in q and q["event_id"][0] != EVENT_ID:
                raise ApiError(404, "unknown event %s" % q["event_id"][0])
            body = self.body(raw)
            host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
            with self.store.lock:
                status, value = handler(self.store, q, body, host)
            self.send_json(status, value)
        except ApiError as e:
            self.send_json(e.status, {"error": e.message, "Message": e.message})
        except Exception as e:                       # a bug here must not kill the server
            self.log_error("internal error: %r", e)
            self.send_json(500, {"error": "internal error: %s" % e})

    def body(self, raw):
        if not raw:
            return {}
        text = raw.decode("utf-8")
        if "x-www-form-urlencoded" in (self.headers.get("Content-Type") or ""):
            return {k: v[0] for k, v in parse_qs(text, keep_blank_values=True).items()}
        try:
            return json.loads(text)
        except ValueError:
            raise ApiError(400, "body is not JSON")

    def image(self, name):
        with self.store.lock:
            if name in self.store.uploads:
                data, ctype = self.store.uploads[name]
                return self.send(200, data, ctype)
        if name in self.store.files:
            with open(os.path.join(IMAGE_DIR, name), "rb") as f:
                return self.send(200, f.read(), "image/png")
        raise ApiError(404, "no image %s" % name)


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=int(os.environ.get("BACKOFFICE_PORT", "8089")))
    ap.add_argument("--seed", default=os.path.join(HERE, "seed.json"))
    a = ap.parse_args()
    Handler.store = Store(a.seed)
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print("backoffice stand-in on http://127.0.0.1:%d/api/ (seed %s)" % (server.server_address[1], a.seed),
          flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    sys.exit(main())
