// Stand-in for the operator's SMS gateway, which can't be had here. It speaks the
// example's protocol (com.bridevel.example) on 127.0.0.1 and answers what a gateway
// would: Login, ActiveTest, Submit, SubmitMulti, Forward, SubmitMMS, Query, reserve
// packets and Logout, and sends status reports and the recipients' echoed replies.
//
// Run from the project's root, after `mvn compile`:
//     java -cp target/classes stubs/SMSGateway.java <port> <user> <password> [idle seconds]
import com.bridevel.example.ExampleHead;
import com.bridevel.example.ExampleMsg;
import com.bridevel.example.ExampleMsgPackage;
import com.bridevel.example.ExamplePackage;
import com.bridevel.example.ExampleRespPackage;
import com.bridevel.slidewindow.ISMSHead.PackageType;
import com.bridevel.slidewindow.ISMSPackage;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SMSGateway {
    static final int PART_SIZE = 70;
    static final AtomicInteger ids = new AtomicInteger();
    static final Map<String, String> stats = new ConcurrentHashMap<>();
    static String user;
    static String passwd;

    public static void main(String[] args) throws Exception {
        user = args[1];
        passwd = args[2];
        int _idle = args.length > 3 ? Integer.parseInt(args[3]) : 30;
        ServerSocket _server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("gateway listening on 127.0.0.1:" + args[0]);
        while (true) {
            Socket _socket = _server.accept();
            new Thread(() -> new SMSGateway(_socket).serve(_idle * 1000)).start();
        }
    }

    private final Socket socket;
    private OutputStream out;

    SMSGateway(Socket socket) {
        this.socket = socket;
    }

    //一个连接: 读包并应答,空闲时发ActiveTest,未应答则断开
    void serve(int idleMillis) {
        try (socket) {
            DataInputStream _in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            socket.setSoTimeout(idleMillis);
            boolean _activeTesting = false;
            while (true) {
                ExampleHead _head = new ExampleHead();
                byte[] _headBytes = new byte[_head.getHeadSize()];
                try {
                    _in.readFully(_headBytes);
                } catch (SocketTimeoutException e) {
                    if (_activeTesting)
                        break;
                    _activeTesting = true;
                    send(PackageType.PT_ActiveTest, ids.incrementAndGet(), null, null);
                    continue;
                }
                _activeTesting = false;
                if (!_head.parseHead(_headBytes) || !_head.check())
                    break;
                byte[] _body = new byte[_head.getBodySize()];
                _in.readFully(_body);
                if (!handle(_head, _body, _in))
                    break;
            }
        } catch (Exception e) {
            System.out.println("link closed: " + e);
        }
    }

    boolean handle(ExampleHead head, byte[] body, DataInputStream in) throws Exception {
        PackageType _type = head.getPackageType();
        PackageType _respType = PackageType.values()[Math.min(_type.ordinal() + 1, PackageType.values().length - 1)];
        int _seq = head.getSeqId();
        ExamplePackage _pack = new ExamplePackage();
        _pack.parsePackage(body);
        System.out.println("recv " + _type + " seq=" + _seq + " " + String.join("|", _pack.fields));
        switch (_type) {
            case PT_Login:
                boolean _ok = user.equals(_pack.field(0)) && passwd.equals(_pack.field(1));
                send(_respType, _seq, _ok ? new ExampleRespPackage("0", "ok") : new ExampleRespPackage("3", "wrong user or password"), null);
                break;
            case PT_ActiveTest:
            case PT_Logout:
                send(_respType, _seq, null, null);
                return _type != PackageType.PT_Logout;
            case PT_Submit:
            case PT_SubmitMulti:
            case PT_Forward:
            case PT_SubmitMMS:
                ExampleMsgPackage _msgPack = new ExampleMsgPackage(null);
                _msgPack.parsePackage(body);
                byte[] _attach = new byte[_type == PackageType.PT_SubmitMMS ? _msgPack.msg.attachsize : 0];
                in.readFully(_attach);
                submit(_type, _respType, _seq, _msgPack.msg, _attach);
                break;
            case PT_Query:
                List<String> _stats = new ArrayList<>();
                for (String _msgId : _pack.field(0).split(","))
                    _stats.add(_msgId + ":" + stats.getOrDefault(_msgId, "UNKNOWN"));
                send(_respType, _seq, new ExamplePackage(String.join(",", _stats)), null);
                break;
            default:
                //保留包: 以其响应类型、同一序列号原样返回包体
                if (_type.name().startsWith("PT_Reserve") && _type != _respType && _respType.name().endsWith("Resp")) {
                    head.setPackageType(_respType);
                    write(head, body, null);
                }
        }
        return true;
    }

    //应答发送,再为每个成功的号码发状态报告和回复(长短信分段;彩信带回同一附件)
    void submit(PackageType type, PackageType respType, int seq, ExampleMsg msg, byte[] attach) throws Exception {
        List<String> _succ = new ArrayList<>();
        List<String> _failed = new ArrayList<>();
        for (String _phone : msg.phones.split(","))
            (_phone.matches("[0-9]+") ? _succ : _failed).add(_phone);
        String _msgId = "" + System.currentTimeMillis() + ids.incrementAndGet();
        send(respType, seq, new ExampleRespPackage(_succ.isEmpty() ? "9" : "0", _succ.isEmpty() ? "bad number" : "ok",
                _msgId, String.join(",", _succ), String.join(",", _failed)), null);
        boolean _mms = type == PackageType.PT_SubmitMMS;
        boolean _fwd = type == PackageType.PT_Forward;
        for (String _phone : _succ) {
            stats.put(_msgId, "DELIVRD");
            ExampleMsg _report = new ExampleMsg(msg.from, "");
            _report.msgId = _msgId;
            _report.from = _phone;
            _report.stat = "DELIVRD";
            send(_mms ? PackageType.PT_ReportMMS : _fwd ? PackageType.PT_Forward : PackageType.PT_Report,
                    ids.incrementAndGet(), new ExampleMsgPackage(_report), null);
            int _count = _mms ? 1 : Math.max(1, (msg.text.length() + PART_SIZE - 1) / PART_SIZE);
            for (int i = 1; i <= _count; i++) {
                ExampleMsg _reply = new ExampleMsg(msg.from, _mms ? msg.text : msg.text.substring((i - 1) * PART_SIZE, Math.min(i * PART_SIZE, msg.text.length())));
                _reply.from = _phone;
                _reply.idx = i;
                _reply.count = _count;
                _reply.attachPath = msg.attachPath;
                _reply.attachsize = attach.length;
                send(_mms ? PackageType.PT_DeliverMMS : _fwd ? PackageType.PT_Forward : PackageType.PT_Deliver,
                        ids.incrementAndGet(), new ExampleMsgPackage(_reply), attach);
            }
        }
    }

    void send(PackageType type, int seq, ISMSPackage pack, byte[] attach) throws Exception {
        ExampleHead _head = new ExampleHead();
        _head.setPackageType(type);
        _head.setSeqId(seq);
        write(_head, pack == null ? new byte[0] : pack.getBytes(), attach);
    }

    synchronized void write(ExampleHead head, byte[] body, byte[] attach) throws Exception {
        head.setBodySize(body.length);
        out.write(head.getHeadBytes());
        out.write(body);
        if (attach != null)
            out.write(attach);
        out.flush();
        System.out.println("sent " + head.getPackageType() + " seq=" + head.getSeqId() + " " + new String(body, "UTF-8").replace('\0', '|'));
    }
}
