// STAND-IN for the personal AI bridge. It reaches no AI model service: it speaks the NDJSON
// protocol of WindowsPersonalAi (one request line {account, method, ...}; events progress,
// tool_call -> tool_result, result, error) and answers from the request itself.
//  - connection: connected (only when login is asked) with one model
//  - tools: a request that names an offered tool, optionally with a JSON object of arguments,
//    gets that tool_call (an id of its own) and its tool_result in the answer; a continued
//    request (its prompt carries 「画面操作の結果:」) ends with finish_task and a reply built from
//    that result; any other request gets a reply built from the request, the offered tool names
//    and the number of earlier turns
//  - image: a small PNG coloured from the prompt
import { randomUUID } from "node:crypto";
import { createInterface } from "node:readline";
import { deflateSync } from "node:zlib";

const lines = createInterface({ input: process.stdin });
const waiting = new Map();
let started = false;
const send = (event, done) => process.stdout.write(JSON.stringify(event) + "\n", done);

lines.on("line", (line) => {
  if (!line.trim()) return;
  const message = JSON.parse(line);
  if (message.cancel) process.exit(130);
  if (message.type === "tool_result") { waiting.get(message.id)?.(message.reply); waiting.delete(message.id); return; }
  if (started) return;
  started = true;
  handle(message).then(
    (value) => send({ type: "result", value }, () => process.exit(0)),
    (error) => send({ type: "error", code: "stand_in", message: String(error.message ?? error) }, () => process.exit(0)),
  );
});

const callTool = (name, args) => new Promise((resolve) => {
  const id = randomUUID();
  waiting.set(id, resolve);
  send({ type: "tool_call", id, call: { id: `call-${id}`, name, arguments: args } });
});

function png(seed) {
  const crcTable = Array.from({ length: 256 }, (_, n) => { let c = n; for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1; return c >>> 0; });
  const crc = (bytes) => { let c = 0xffffffff; for (const b of bytes) c = crcTable[(c ^ b) & 0xff] ^ (c >>> 8); return (c ^ 0xffffffff) >>> 0; };
  const chunk = (type, data) => {
    const body = Buffer.concat([Buffer.from(type, "ascii"), data]);
    const out = Buffer.alloc(12 + data.length);
    out.writeUInt32BE(data.length, 0); body.copy(out, 4); out.writeUInt32BE(crc(body), 8 + data.length);
    return out;
  };
  let hash = 0; for (const c of seed) hash = (hash * 31 + c.charCodeAt(0)) >>> 0;
  const size = 64, rgb = [hash & 0xff, (hash >> 8) & 0xff, (hash >> 16) & 0xff];
  const header = Buffer.alloc(13); header.writeUInt32BE(size, 0); header.writeUInt32BE(size, 4); header[8] = 8; header[9] = 2;
  const rows = Buffer.alloc(size * (1 + size * 3));
  for (let y = 0; y < size; y++) for (let x = 0; x < size; x++) rgb.forEach((v, i) => { rows[y * (1 + size * 3) + 1 + x * 3 + i] = (v + x * 2 + y) & 0xff; });
  return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]), chunk("IHDR", header), chunk("IDAT", deflateSync(rows)), chunk("IEND", Buffer.alloc(0))]);
}

async function handle(request) {
  switch (request.method) {
    case "connection":
      return request.login
        ? { connected: true, models: ["stand-in"], label: `スタンドイン（${request.account}）`, reasoningEfforts: { "stand-in": ["xhigh", "max", "ultra"] } }
        : { connected: false, models: [] };
    case "tools": {
      send({ type: "progress", message: "スタンドインが依頼を読んでいます" });
      const prompt = String(request.prompt);
      const asked = prompt.slice(prompt.lastIndexOf("依頼: ") + 4);
      const turns = (prompt.match(/^本人: /gm) ?? []).length;
      const names = request.tools.map((tool) => tool.name);
      const outcome = asked.match(/画面操作の結果: (.*)/);
      if (outcome) {
        const { tool, success, result } = JSON.parse(outcome[1]);
        const message = `${tool} の画面操作は${success ? "完了しました" : "行われませんでした"}。結果: ${JSON.stringify(result)}`;
        await callTool("finish_task", { message, outcome: success ? "completed" : "incomplete" });
        return { text: message };
      }
      const named = names.filter((name) => new RegExp(`(^|[^A-Za-z_])${name}([^A-Za-z_]|$)`).test(asked)).sort((a, b) => b.length - a.length)[0];
      if (!named) return { text: `スタンドインの応答です。依頼「${asked}」を受け取りました（これまでの依頼 ${turns} 件）。使える工具: ${names.join(", ")}` };
      const start = asked.indexOf("{"), end = asked.lastIndexOf("}");
      const args = start >= 0 && end > start ? JSON.parse(asked.slice(start, end + 1)) : {};
      const reply = await callTool(named, args);
      const text = reply.content.filter((part) => part.type === "text").map((part) => part.text).join("\n");
      return { text: `${named} を実行しました${reply.isError ? "（失敗）" : ""}。\n結果: ${text.slice(0, 4000)}` };
    }
    case "image":
      return { base64: png(String(request.prompt)).toString("base64") };
    case "disconnect":
    case "acknowledge":
      return {};
    default:
      throw new Error(`未対応の要求です: ${request.method}`);
  }
}
