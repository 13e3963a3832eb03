/*
 * STAND-IN for the game's server, which cannot be had. A small plain-Java program that serves the
 * MIDlet's requests on a port of this machine, computed from their input:
 *     java stubs/GameServer.java [port [robot delay in ms [seed of the deals]]]
 * (port 9100 and 600 ms when none are given)
 * The MIDlet reaches it through its JAD setting Game-Server (socket://127.0.0.1:9100).
 *
 * Packets are big-endian: int id at 0, int body length at 4. On the socket each packet is preceded
 * by its whole length as an int. A reply's id is the request's with the high bit set; pushes have
 * ids of their own with the high bit set. Text fields are UTF-8, zero-padded to their size.
 *
 * id          from    fields
 * 0x00000000  client  ACCOUNT, 132 bytes, no fields
 * 0x80000000  server  @8 result (0 ok), @12 game account (20)
 * 0x01000001  client  LOGIN @8 mode (0 new account, 1 stored account, 2 stored session, 3 match),
 *                     @12 account (11), @24 session (16), @40 match (20)
 * 0x81000001  server  @8 result, @12 account (11), @24 session (16), @40 badge, @44 name (20),
 *                     @64 url length U, @68 image length I, @72 url (U), then the exit image (I, PNG)
 * 0x01000002  client  MATCHES
 * 0x81000002  server  @8 count, then per match (24 bytes from @12): id (20), rounds
 * 0x0300003C  client  INVITE, the phone number from @26
 * 0x8300003C  server  @8 result (1 failed), @12 the number's digits (20), @32 the number as text (140)
 * 0x02000001  client  TABLES
 * 0x82000001  server  @8 count, then per table (12 bytes from @12): id, seats taken, playing
 * 0x02000002  client  JOIN @8 table, @12 watch
 * 0x82000002  server  @8 result, @12 seat (1-4; the seat watched), @16 table, @20 watching,
 *                     @24 rounds of the match still to play (each round played to its end lowers it)
 * 0x02000003  client  READY
 * 0x02000004  client  PLAY @8 card, @12 fold
 * 0x02000005  client  LEAVE
 * 0x02000006  client  EXIT_REQUEST
 * 0x02000007  client  EXIT_REPLY @8 agree
 * 0x02000008  client  AUTO_EXIT
 * 0x02000009  client  WATCHABLE @8 allow
 * 0x0200000A  client  CHAT @8 table, @12 text (100)
 * 0x0200000B  client  CHAT_ON @8 on
 * 0x82100001  push    SEAT @8 seat, @12 status (0 free, 1 seated, 2 ready, 5 played by the server),
 *                     @16 avatar, @20 allow watching, @24 name (20), @44 info (60)
 * 0x82100002  push    DEAL @8 count, @12 one byte a card
 * 0x82100003  push    TURN @8 seat
 * 0x82100004  push    PLAYED @8 seat, @12 card (-8 for another player's fold), @16 fold
 * 0x82100005  push    END @8 @12 @16 @20 folded points of seats 1-4
 * 0x82100006  push    EXIT_ASK @8 seat
 * 0x82100007  push    EXIT_DONE @8 seat, @12 agreed
 * 0x82100008  push    CHAT_LINE @8 name (20), @28 text (100)
 *
 * Cards are suit * 13 + rank (0 = A ... 6 = 7 ... 12 = K); the spade 7 (6) opens a round. Free
 * seats are filled with robots (first playable card, else fold the lowest). Table 6 is played by
 * robots alone, for watching.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class GameServer {
    static final Object lock = new Object();
    static final Random random = new Random();
    static final String[][] matches = { {"春季联赛", "3"}, {"周末擂台", "2"}, {"新手赛", "1"} };
    static final List<Table> tables = new ArrayList<>();
    static final Timer timer = new Timer(true);
    static int accounts = 0;
    static long robotDelay = 600;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        if (args.length > 1) robotDelay = Long.parseLong(args[1]);
        if (args.length > 2) random.setSeed(Long.parseLong(args[2]));
        for (int i = 1; i <= 6; i++) tables.add(new Table(i));
        Table robots = tables.get(5);
        for (int s = 0; s < 4; s++) robots.seats[s] = new Seat("机器人" + (s + 1), null);
        robots.deal();
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("stand-in game server on port " + port);
        while (true) {
            Socket s = server.accept();
            new Thread(new Client(s)).start();
        }
    }

    static byte[] text(String s, int size) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(b, size);
    }

    static String text(byte[] b, int off, int len) {
        int end = off;
        while (end < off + len && end < b.length && b[end] != 0) end++;
        return new String(b, off, end - off, StandardCharsets.UTF_8);
    }

    static class Out {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(bytes);
        Out(int id) { i(id); i(0); }
        Out i(int v) { try { data.writeInt(v); } catch (IOException e) { } return this; }
        Out b(byte[] v) { bytes.write(v, 0, v.length); return this; }
        byte[] done() {
            byte[] b = bytes.toByteArray();
            int n = b.length - 8;
            b[4] = (byte) (n >> 24); b[5] = (byte) (n >> 16); b[6] = (byte) (n >> 8); b[7] = (byte) n;
            return b;
        }
    }

    static class Seat {
        String name; Client client; int status = 1; int allowWatch = 1;
        List<Integer> hand = new ArrayList<>(); int points;
        Seat(String name, Client client) { this.name = name; this.client = client; }
        byte[] packet(int seat) {
            return new Out(0x82100001).i(seat).i(status).i(client == null ? 1 : 0).i(allowWatch)
                .b(text(name, 20)).b(text("昵称：" + name + "\n身份：" + (client == null ? "电脑玩家" : "玩家"), 60)).done();
        }
    }

    static class Table {
        final int id; final Seat[] seats = new Seat[4]; final List<Client> watchers = new ArrayList<>();
        boolean playing; int turn; int[][] rows = new int[4][]; final List<byte[]> history = new ArrayList<>();
        Set<Client> exitVotes = new HashSet<>(); Seat exitAsker;
        Table(int id) { this.id = id; }

        int taken() { int n = 0; for (Seat s : seats) if (s != null) n++; return n; }
        boolean robotsOnly() { for (Seat s : seats) if (s != null && s.client != null) return false; return true; }

        void send(byte[] p) {
            for (Seat s : seats) if (s != null && s.client != null) s.client.send(p);
            for (Client c : watchers) c.send(p);
        }

        void sendSeat(int s) {
            send(seats[s] == null ? new Out(0x82100001).i(s + 1).i(0).i(0).i(0).b(new byte[80]).done() : seats[s].packet(s + 1));
        }

        boolean playable(int card) {
            boolean empty = true;
            for (int[] r : rows) empty &= r == null;
            if (empty) return card == 6;
            if (card % 13 == 6) return true;
            int[] r = rows[card / 13];
            return r != null && (card == r[0] - 1 || card == r[1] + 1);
        }

        int choose(Seat s) {
            int lowest = -1;
            for (int c : s.hand) {
                if (playable(c)) return c;
                if (lowest < 0 || c % 13 < lowest % 13) lowest = c;
            }
            return lowest;
        }

        void ready() {
            for (Seat s : seats) if (s == null || s.status != 2) return;
            deal();
        }

        void deal() {
            List<Integer> deck = new ArrayList<>();
            for (int c = 0; c < 52; c++) deck.add(c);
            Collections.shuffle(deck, random);
            rows = new int[4][];
            history.clear();
            playing = true;
            for (int s = 0; s < 4; s++) {
                Seat seat = seats[s];
                seat.hand = new ArrayList<>(deck.subList(13 * s, 13 * s + 13));
                seat.points = 0;
                if (seat.hand.contains(6)) turn = s;
                seat.status = seat.client == null && seat.status != 5 ? 1 : seat.status == 5 ? 5 : 1;
                sendSeat(s);
                if (seat.client != null && seat.status != 5) {
                    Out o = new Out(0x82100002).i(13);
                    for (int c : seat.hand) o.b(new byte[] {(byte) c});
                    seat.client.send(o.done());
                }
            }
            nextTurn(turn);
        }

        void nextTurn(int s) {
            turn = s;
            byte[] p = new Out(0x82100003).i(s + 1).done();
            send(p);
            history.add(p);
            Seat seat = seats[s];
            if (seat.client == null || seat.status == 5) {
                final int round = history.size();
                timer.schedule(new TimerTask() { public void run() {
                    synchronized (lock) { if (playing && history.size() == round) play(turn, choose(seats[turn])); }
                } }, robotDelay);
            }
        }

        boolean play(int s, int card) {
            Seat seat = seats[s];
            if (!playing || s != turn || !seat.hand.contains(card)) return false;
            boolean fold = !playable(card);
            if (fold) for (int c : seat.hand) if (playable(c)) return false;
            seat.hand.remove(Integer.valueOf(card));
            if (fold) {
                seat.points += card % 13 + 1;
            } else {
                int[] r = rows[card / 13];
                rows[card / 13] = r == null ? new int[] {card, card} : new int[] {Math.min(r[0], card), Math.max(r[1], card)};
            }
            byte[] real = new Out(0x82100004).i(s + 1).i(card).i(fold ? 1 : 0).done();
            byte[] hidden = new Out(0x82100004).i(s + 1).i(fold ? -8 : card).i(fold ? 1 : 0).done();
            for (int i = 0; i < 4; i++) if (seats[i].client != null) seats[i].client.send(i == s ? real : hidden);
            for (Client c : watchers) c.send(s == 0 ? real : hidden);
            history.add(s == 0 ? real : hidden);
            boolean over = true;
            for (Seat x : seats) over &= x.hand.isEmpty();
            if (over) end(); else nextTurn((s + 1) % 4);
            return true;
        }

        void end() {
            playing = false;
            Out o = new Out(0x82100005);
            for (Seat x : seats) o.i(x.points);
            send(o.done());
            for (Seat x : seats) if (x.client != null && x.client.roundsLeft > 0) x.client.roundsLeft--;
            for (Client c : new ArrayList<>(watchers)) c.table = null;
            watchers.clear();
            if (robotsOnly()) {
                timer.schedule(new TimerTask() { public void run() { synchronized (lock) { deal(); } } }, 3000);
                return;
            }
            for (int s = 0; s < 4; s++) if (seats[s].client == null || seats[s].status == 5) seats[s] = null;
        }

        void leave(Client c) {
            watchers.remove(c);
            for (int s = 0; s < 4; s++) {
                if (seats[s] != null && seats[s].client == c) {
                    if (playing) { seats[s].status = 5; seats[s].client = null; } else seats[s] = null;
                    sendSeat(s);
                    if (playing && turn == s) nextTurn(s);
                }
            }
            if (!playing && robotsOnly()) Arrays.fill(seats, null);
            c.table = null;
        }
    }

    static class Client implements Runnable {
        final Socket socket; DataOutputStream out; String name = ""; Table table; int seat = -1;
        boolean chat = true; int roundsLeft;
        Client(Socket socket) { this.socket = socket; }

        void send(byte[] p) {
            try { synchronized (this) { out.writeInt(p.length); out.write(p); out.flush(); } } catch (IOException e) { }
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                while (true) {
                    byte[] p = new byte[in.readInt()];
                    in.readFully(p);
                    ByteArrayInputStream b = new ByteArrayInputStream(p);
                    DataInputStream d = new DataInputStream(b);
                    int id = d.readInt();
                    d.readInt();
                    synchronized (lock) { handle(id, p, d); }
                }
            } catch (IOException e) {
                synchronized (lock) { if (table != null) table.leave(this); }
            }
        }

        void handle(int id, byte[] p, DataInputStream d) throws IOException {
            int a = p.length >= 12 ? d.readInt() : 0;
            int b = p.length >= 16 ? d.readInt() : 0;
            Seat me = table != null && seat >= 0 ? table.seats[seat] : null;
            switch (id) {
            case 0x00000000:
                send(new Out(0x80000000).i(0).b(text("G" + (800000 + ++accounts), 20)).done());
                break;
            case 0x01000001: login(a, text(p, 12, 11), text(p, 24, 16), text(p, 40, 20)); break;
            case 0x01000002: {
                Out o = new Out(0x81000002).i(matches.length);
                for (String[] m : matches) o.b(text(m[0], 20)).i(Integer.parseInt(m[1]));
                send(o.done());
                break;
            }
            case 0x0300003C: {
                String number = text(p, 26, 22);
                boolean ok = number.matches("1\\d{10}");
                send(new Out(0x8300003C).i(ok ? 0 : 1).b(text(ok ? number : "", 20)).b(text(ok ? number : "", 140)).done());
                break;
            }
            case 0x02000001: {
                Out o = new Out(0x82000001).i(tables.size());
                for (Table t : tables) o.i(t.id).i(t.taken()).i(t.playing ? 1 : 0);
                send(o.done());
                break;
            }
            case 0x02000002: join(a, b != 0); break;
            case 0x02000003:
                if (me != null && !table.playing) {
                    me.status = 2;
                    table.sendSeat(seat);
                    for (int s = 0; s < 4; s++) if (table.seats[s] == null) {
                        table.seats[s] = new Seat("机器人" + (s + 1), null);
                        table.seats[s].status = 2;
                        table.sendSeat(s);
                    }
                    table.ready();
                }
                break;
            case 0x02000004:
                if (me != null && !table.play(seat, a)) System.out.println("refused: seat " + (seat + 1) + " card " + a + " turn " + (table.turn + 1));
                break;
            case 0x02000005: if (table != null) table.leave(this); break;
            case 0x02000006:
                if (me != null && table.playing) {
                    table.exitAsker = me;
                    table.exitVotes.clear();
                    boolean others = false;
                    for (Seat s : table.seats) if (s != me && s.client != null) { others = true; s.client.send(new Out(0x82100006).i(seat + 1).done()); }
                    if (!others) exitDone(true);
                }
                break;
            case 0x02000007:
                if (table != null && table.exitAsker != null && table.exitAsker.client != null) {
                    Client asker = table.exitAsker.client;
                    if (a == 0) { asker.exitDone(false); break; }
                    table.exitVotes.add(this);
                    boolean all = true;
                    for (Seat s : table.seats) if (s != table.exitAsker && s.client != null && !table.exitVotes.contains(s.client)) all = false;
                    if (all) asker.exitDone(true);
                }
                break;
            case 0x02000008: if (me != null) exitDone(true); break;
            case 0x02000009: if (me != null) { me.allowWatch = a; table.sendSeat(seat); } break;
            case 0x0200000A:
                if (table != null) {
                    byte[] line = new Out(0x82100008).b(text(name, 20)).b(text(text(p, 12, 100), 100)).done();
                    for (Seat s : table.seats) if (s != null && s.client != null && s.client.chat) s.client.send(line);
                    for (Client c : table.watchers) if (c.chat) c.send(line);
                }
                break;
            case 0x0200000B: chat = a != 0; break;
            default: break;
            }
        }

        void exitDone(boolean agreed) {
            Table t = table;
            int s = seat;
            if (agreed) { t.seats[s].status = 5; t.sendSeat(s); }
            send(new Out(0x82100007).i(s + 1).i(agreed ? 1 : 0).done());
            if (agreed) {
                t.seats[s].client = null;
                table = null;
                if (t.playing && t.turn == s) t.nextTurn(s);
            }
            t.exitAsker = null;
        }

        void login(int mode, String account, String session, String match) {
            // a session is its account and five letters, so that it outlives a restart of the stand-in
            String found = mode == 2 && session.matches("\\d{11}[a-z]{5}") ? session.substring(0, 11) : null;
            System.out.println("login: mode " + mode + ", account " + account + (found != null ? ", resumed " + found : ""));
            if (mode == 2 && found == null) { send(new Out(0x81000001).i(1).done()); return; }
            if (mode == 3 && Arrays.stream(matches).noneMatch(m -> m[0].equals(match))) { send(new Out(0x81000001).i(1).done()); return; }
            if (found != null) account = found;
            if (mode == 0 || !account.matches("\\d{11}")) account = String.format("139%08d", random.nextInt(100000000));
            StringBuilder sb = new StringBuilder(account);
            for (int i = 0; i < 5; i++) sb.append((char) ('a' + random.nextInt(26)));
            name = "玩家" + account.substring(7);
            roundsLeft = 0;
            if (mode == 3) for (String[] m : matches) if (m[0].equals(match)) roundsLeft = Integer.parseInt(m[1]);
            byte[] url = "http://localhost/sevens".getBytes(StandardCharsets.UTF_8);
            byte[] image = exitImage();
            send(new Out(0x81000001).i(0).b(text(account, 12)).b(text(sb.toString(), 16)).i(1).b(text(name, 20))
                .i(url.length).i(image.length).b(url).b(image).done());
        }

        void join(int id, boolean watch) {
            Table t = null;
            for (Table x : tables) if (x.id == id) t = x;
            if (t == null || table != null) { send(new Out(0x82000002).i(1).done()); return; }
            int free = -1;
            for (int s = 3; s >= 0; s--) if (t.seats[s] == null) free = s;
            if (watch || free < 0) {
                if (t.taken() == 0) { send(new Out(0x82000002).i(1).done()); return; }
                t.watchers.add(this);
                table = t;
                seat = -1;
                send(new Out(0x82000002).i(0).i(1).i(t.id).i(1).i(0).done());
                for (int s = 0; s < 4; s++) t.sendSeat(s);
                for (byte[] h : t.history) send(h);
                return;
            }
            t.seats[free] = new Seat(name, this);
            table = t;
            seat = free;
            send(new Out(0x82000002).i(0).i(free + 1).i(t.id).i(0).i(roundsLeft).done());
            for (int s = 0; s < 4; s++) if (s != free) send(t.seats[s] == null ? new Out(0x82100001).i(s + 1).i(0).i(0).i(0).b(new byte[80]).done() : t.seats[s].packet(s + 1));
            t.sendSeat(free);
        }
    }

    static byte[] exitImage() {
        try {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(176, 204, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(new java.awt.Color(0x305070));
            g.fillRect(0, 0, 176, 204);
            g.dispose();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", b);
            return b.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }
}
