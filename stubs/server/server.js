// Stand-in for the Milatro service's servers (signaling TCP, room socket.io 0.9, HTTPS upload/stats), for the SDK's tests on this machine.
'use strict';
const net = require('net');
const http = require('http');
const https = require('https');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const Busboy = require('busboy');

const SIGNALING_PORT = +(process.env.SIGNALING_PORT || 8090);
const ROOM_PORT = +(process.env.ROOM_PORT || 8091);
const UPLOAD_PORT = +(process.env.UPLOAD_PORT || 443);
const hex = (n) => crypto.randomBytes(n).toString('hex');
const log = (...a) => console.log(new Date().toISOString(), ...a);
const listen = (server, port, name) => server.on('error', (e) => { log(`${name} server error:`, e.message); process.exit(1); })
  .listen(port, () => log(`listening: ${name} on ${port}`));

// ---------- A) Signaling server: "ST" + uint16 serviceId + int32 length + UTF-8 JSON ----------
const S = { LOGIN: 1, CALL_START: 100, INCOMING_CALL: 101, CALL_SDP_CANDIDATE: 102, CALL_STATE: 103, CALL_STOP: 104,
  CALL_INFO: 105, CALL_DTMF: 106, TRANSFER_CALL: 107, CALL_HOLD: 108, VIDEO_CONFERENCE_MAKE_ROOM: 200,
  VIDEO_CONFERENCE_JOIN_ROOM: 201, CHAT_MESSAGE: 300 };
const users = new Map();      // userId -> conn
const calls = new Map();      // callId -> {callId, caller, callerId, calleeId, answered, sessionKey}
const rooms = new Map();      // roomId -> {roomId, roomType, password, streams: Map(id -> stream)}
const joinTokens = new Map(); // token -> {roomId, userId}
const chats = [];
let callSeq = 0, roomSeq = 1000, msgSeq = 0;

function send(conn, serviceId, obj) {
  if (!conn || conn.sock.destroyed) return;
  const body = Buffer.from(JSON.stringify(obj), 'utf8');
  const head = Buffer.alloc(8);
  head.write('ST', 0, 'ascii');
  head.writeUInt16BE(serviceId, 2);
  head.writeInt32BE(body.length, 4);
  conn.sock.write(Buffer.concat([head, body]));
}

function parseToken(token) {
  try {
    const parts = String(token || '').split('.');
    if (parts.length !== 3) return null;
    const p = JSON.parse(Buffer.from(parts[1], 'base64url').toString('utf8'));
    return p && typeof p.userId === 'string' && p.userId ? p.userId : null;
  } catch (e) { return null; }
}

function otherParty(conn, call) {
  const fromCaller = conn === call.caller || (conn.userId === call.callerId && conn.userId !== call.calleeId);
  if (fromCaller) return users.get(call.calleeId);
  return call.caller.sock.destroyed ? users.get(call.callerId) : call.caller;
}

function handlePacket(conn, sid, m) {
  const reply = (obj) => send(conn, sid, m.requestId !== undefined ? { requestId: m.requestId, ...obj } : obj);
  if (sid === S.LOGIN) {
    const userId = parseToken(m.token);
    if (!userId) { reply({ r: 1, message: 'Invalid access token' }); conn.sock.end(); return; }
    conn.userId = userId;
    users.set(userId, conn);
    return reply({ r: 0, userId });
  }
  if (!conn.userId) return; // nothing but LOGIN before a successful login
  const call = m.callId !== undefined ? calls.get(m.callId) : undefined;
  const relay = (obj) => { if (call) send(otherParty(conn, call), sid, { r: 0, callId: call.callId, ...obj }); };
  switch (sid) {
    case S.CALL_START: {
      const callee = users.get(String(m.toNumber));
      if (!callee) return reply({ r: 404, message: 'Callee not connected' });
      const c = { callId: `call-${++callSeq}-${hex(4)}`, caller: conn, callerId: conn.userId,
        calleeId: String(m.toNumber), answered: false, sessionKey: hex(16) };
      const iceServers = [{ urls: 'stun:localhost:3478', username: '', credential: '' }];
      calls.set(c.callId, c);
      reply({ r: 0, callId: c.callId, sessionKey: c.sessionKey, iceServers });
      const inc = { r: 0, callId: c.callId, from: m.fromNumber || conn.userId, to: m.toNumber, video: !!m.video,
        fromInternal: true, sessionKey: c.sessionKey, iceServers };
      if (m.custom !== undefined) inc.data = { custom: m.custom };
      return send(callee, S.INCOMING_CALL, inc);
    }
    case S.CALL_SDP_CANDIDATE: return relay({ sessionKey: call && call.sessionKey, type: m.type, data: m.data });
    case S.CALL_STATE:
      relay({ code: m.code });
      if (call && Number(m.code) === 200) call.answered = true;
      if (call && [486, 603, 487].includes(Number(m.code))) calls.delete(call.callId);
      return;
    case S.CALL_STOP: relay({}); if (call) calls.delete(call.callId); return;
    case S.CALL_INFO: return relay({ info: m.info });
    case S.CALL_DTMF:
      if (!call) return reply({ r: 2, message: 'Call not found' });
      if (!/^[0-9*#]+$/.test(String(m.digits || ''))) return reply({ r: 1, message: 'Invalid DTMF digits' });
      return reply({ r: 0 });
    case S.TRANSFER_CALL:
      if (!call) return reply({ r: 2, message: 'Call not found' });
      if (!call.answered) return reply({ r: 3, message: 'Call not answered' });
      return reply({ r: 0 });
    case S.CALL_HOLD:
      if (!call) return reply({ r: 2, message: 'Call not found' });
      return reply({ r: 0, hold: m.hold });
    case S.VIDEO_CONFERENCE_MAKE_ROOM: {
      const roomId = ++roomSeq;
      rooms.set(roomId, { roomId, roomType: m.roomType, streams: new Map() });
      return reply({ r: 0, roomId });
    }
    case S.VIDEO_CONFERENCE_JOIN_ROOM: {
      const room = rooms.get(Number(m.roomId));
      if (!room) return reply({ r: 404, roomId: m.roomId, message: 'Room not found' });
      const token = hex(16);
      joinTokens.set(token, { roomId: room.roomId, userId: conn.userId });
      return reply({ r: 0, roomId: room.roomId, roomServer: `http://localhost:${ROOM_PORT}`, token, secure: false });
    }
    case S.CHAT_MESSAGE: {
      const msgId = `msg-${++msgSeq}`;
      chats.push({ msgId, from: conn.userId, ...m });
      return reply({ r: 0, msgId });
    }
  }
}

const signalingServer = net.createServer((sock) => {
  const conn = { sock, userId: null };
  let buf = Buffer.alloc(0);
  sock.on('data', (chunk) => {
    buf = Buffer.concat([buf, chunk]);
    while (buf.length >= 8) {
      if (buf.toString('ascii', 0, 2) !== 'ST') { log('signaling: bad header, closing'); sock.destroy(); return; }
      const sid = buf.readUInt16BE(2), len = buf.readInt32BE(4);
      if (buf.length < 8 + len) break;
      const text = buf.toString('utf8', 8, 8 + len);
      buf = buf.subarray(8 + len);
      let m = {};
      try { m = len > 0 ? JSON.parse(text) : {}; } catch (e) { log('signaling: bad JSON', text); continue; }
      log(`signaling <- ${conn.userId || '?'} service=${sid}`, text.slice(0, 200));
      try { handlePacket(conn, sid, m || {}); } catch (e) { log('signaling error', e); }
    }
  });
  sock.on('error', () => {});
  sock.on('close', () => { if (conn.userId && users.get(conn.userId) === conn) users.delete(conn.userId); });
});
listen(signalingServer, SIGNALING_PORT, 'signaling');

// ---------- B) Room server: socket.io 0.9 ----------
function answerSdp(offer) {
  const swap = { 'a=sendonly': 'a=recvonly', 'a=recvonly': 'a=sendonly' };
  return String(offer || '').split(/\r?\n/).map((l) => {
    if (l.startsWith('o=')) return `o=- ${Date.now()} 2 IN IP4 127.0.0.1`;
    return swap[l] || l;
  }).join('\r\n');
}

const roomHttp = http.createServer();
const io = require('socket.io').listen(roomHttp, { log: false });
listen(roomHttp, ROOM_PORT, 'room');
// The SDK's socket.io client (AndroidAsync 2.1.6) can lose a frame that comes in the same read as the websocket's
// 101 answer, and then never hears it is connected: send the connect echo a moment after the upgrade.
const namespaceHandlePacket = io.sockets.handlePacket;
io.sockets.handlePacket = function (sessid, packet) {
  if (packet.type !== 'connect' || packet.endpoint) return namespaceHandlePacket.call(this, sessid, packet);
  setTimeout(() => namespaceHandlePacket.call(this, sessid, packet), 50);
};
io.sockets.on('connection', (socket) => {
  let room = null;
  const own = new Map(); // streamId -> stream published (or being published) by this socket
  const others = (ev, data) => { if (room) socket.broadcast.to(String(room.roomId)).emit(ev, data); };
  const removeStream = (id) => {
    own.delete(id);
    if (room && room.streams.delete(id)) others('onRemoveStream', { id });
  };
  const on = (ev, fn) => socket.on(ev, (msg, ack) => {
    log(`room <- ${socket.id} ${ev}`, JSON.stringify(msg || null).slice(0, 200));
    try { fn(msg || {}, typeof ack === 'function' ? ack : null); } catch (e) { log('room error', e); }
  });
  on('token', (msg, ack) => {
    const t = joinTokens.get(msg.token);
    const r = t && rooms.get(t.roomId);
    if (!r) return ack && ack('error', 'Invalid token');
    room = r;
    socket.join(String(r.roomId));
    if (ack) ack('success', { id: r.roomId, streams: [...r.streams.values()] });
  });
  on('publish', (opts, ack) => {
    const id = String(1e14 + Math.floor(Math.random() * 9e14));
    own.set(id, { id, audio: opts.audio ?? false, video: opts.video ?? false, data: opts.data ?? false,
      screen: opts.screen ?? false, attributes: opts.attributes || {}, published: false });
    if (ack) ack(id);
  });
  on('subscribe', (msg, ack) => { if (ack) ack(!!(room && room.streams.has(String(msg.streamId)))); });
  on('signaling_message', (msg) => {
    const inner = msg.msg || {};
    if (inner.type !== 'offer') return;
    const key = msg.streamId !== undefined ? { streamId: msg.streamId } : { peerId: msg.peerId };
    socket.emit('signaling_message_erizo', { ...key, mess: { type: 'answer', sdp: answerSdp(inner.sdp) } });
    socket.emit('signaling_message_erizo', { ...key, mess: { type: 'ready' } });
    const s = msg.streamId !== undefined && own.get(String(msg.streamId));
    if (s && !s.published && room) {
      s.published = true;
      const { published, ...stream } = s;
      room.streams.set(s.id, stream);
      others('onAddStream', stream);
    }
  });
  on('unpublish', (msg, ack) => { removeStream(String(msg.streamId)); if (ack) ack(true); });
  on('unsubscribe', (msg, ack) => { if (ack) ack(true); });
  on('connection', () => {});
  socket.on('disconnect', () => {
    log(`room <- ${socket.id} disconnect`);
    for (const id of [...own.keys()]) removeStream(id);
  });
});

// ---------- C) HTTPS upload / stats API ----------
const files = new Map(); // stored name -> Buffer
const stats = new Map(); // callId -> [stats]
let fileSeq = 0;

function json(res, code, obj) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(obj));
}
const authed = (req) => !!String(req.headers['x-milatro-auth'] || '').trim();

const uploadServer = https.createServer({
  key: fs.readFileSync(path.join(__dirname, 'cert', 'key.pem')),
  cert: fs.readFileSync(path.join(__dirname, 'cert', 'cert.pem')),
}, (req, res) => {
  const url = new URL(req.url, 'https://api.upload.example');
  log(`https <- ${req.method} ${req.url} host=${req.headers.host} auth=${authed(req)}`);
  if (req.method === 'POST' && url.pathname === '/v1/file/upload') {
    if (!authed(req)) { req.resume(); return json(res, 401, { r: 1, message: 'Unauthorized' }); }
    let bb;
    try { bb = Busboy({ headers: req.headers }); } catch (e) { req.resume(); return json(res, 400, { r: 2, message: 'No file' }); }
    let stored = null, pending = 0, closed = false, done = false;
    const finish = (code, obj) => { if (!done) { done = true; json(res, code, obj); } };
    const maybeDone = () => {
      if (!closed || pending) return;
      if (stored) finish(200, { r: 0, filename: stored.name, size: stored.size });
      else finish(400, { r: 2, message: 'No file' });
    };
    bb.on('file', (field, stream, info) => {
      if (field !== 'file' || stored) return stream.resume();
      const parts = [];
      stored = { name: `${++fileSeq}-${path.basename(info.filename || 'file')}`, size: 0 };
      pending++;
      stream.on('data', (d) => parts.push(d));
      stream.on('end', () => {
        const b = Buffer.concat(parts);
        files.set(stored.name, b);
        stored.size = b.length;
        pending--;
        maybeDone();
      });
    });
    bb.on('close', () => { closed = true; maybeDone(); });
    bb.on('error', (e) => { log('busboy error', e.message); finish(400, { r: 2, message: 'No file' }); });
    return req.pipe(bb);
  }
  if (url.pathname === '/v1/call/stats' && req.method === 'POST') {
    if (!authed(req)) { req.resume(); return json(res, 401, { r: 1, message: 'Unauthorized' }); }
    const parts = [];
    req.on('data', (d) => parts.push(d));
    return req.on('end', () => {
      let body;
      try { body = JSON.parse(Buffer.concat(parts).toString('utf8')); } catch (e) { return json(res, 400, { r: 3, message: 'Bad JSON' }); }
      const id = String(body.callId);
      const list = stats.get(id) || [];
      stats.set(id, list.concat(Array.isArray(body.stats) ? body.stats : [body.stats]));
      json(res, 200, { r: 0 });
    });
  }
  if (url.pathname === '/v1/call/stats' && req.method === 'GET') {
    return json(res, 200, { r: 0, stats: stats.get(String(url.searchParams.get('callId'))) || [] });
  }
  req.resume();
  json(res, 404, { r: 1, message: 'Not found' });
});
listen(uploadServer, UPLOAD_PORT, 'https');
