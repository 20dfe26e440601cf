/*
 * Keeps one client connection to a message gateway and runs its sending, receiving and keep-alive
 * work, leaving the wire format to the subclass's abstract create methods. onSubmitSMS and
 * onSubmitMMS queue entries in wndList, where wndSemaphore caps outstanding entries and
 * waitSendSemaphore wakes the send loop in onSlideWindow. onRecv selects on the channel and passes
 * each readable event to onRead2, which replies where a response is due and matches submit
 * responses to wndList entries by sequence id. Login is sent without waiting, and connected
 * becomes true only when onRead2 sees a successful login response. startSMS must run before
 * submits; stopSMS sets isQuit and tears everything down.
 */
package com.bridevel.slidewindow;

import com.bridevel.common.NIOSocketServer;
import com.bridevel.common.warn.TriggerType;
import com.bridevel.common.warn.WarnLevel;
import com.bridevel.common.warn.WarnMessage;
import com.bridevel.message.IDeliverMsg;
import com.bridevel.message.IMMSDeliverMsg;
import com.bridevel.message.IMMSSubmitMsg;
import com.bridevel.message.IReportMsg;
import com.bridevel.message.ISubmitMsg;
import EDU.oswego.cs.dl.util.concurrent.Mutex;
import EDU.oswego.cs.dl.util.concurrent.Semaphore;
import EDU.oswego.cs.dl.util.concurrent.SyncMap;
import com.bridevel.util.FileOperate;
import com.bridevel.util.IDGenerator;
import com.bridevel.util.SynMemIDGenerator;
import com.bridevel.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.log4j.Logger;

public abstract class CommonSMS extends NIOSocketServer{
	public static int SOCKET_ERROR=-10;
	private static final Logger log = Logger.getLogger(CommonSMS.class);
	static final int TIME_OUT=180000;

	public boolean connected=false;
	private Object objConnected=new Object();
	protected boolean reconnecting=false;
	protected long reconnectingTime=0;
	protected boolean phsicalConnected=false;
	protected int retrys=0;
	protected boolean started=false;

	protected int connId;

	/**
	 * Maximum number of submits that may sit in wndList at once; the constructor sizes
	 * wndSemaphore from it, so changing the field afterwards has no effect on the window.
	 */
	protected int wndSize=16;

	/**
	 * Milliseconds a sent entry may wait for its response before onSlideWindow treats it as timed
	 * out; onSlideWindow copies it once at start, so later changes are not seen by a running send
	 * loop.
	 */
	protected int timeout=60000;
	/**
	 * Delay in milliseconds before an entry that the gateway rejected with a resend code is sent
	 * again; resetWndData back-dates the entry's send time by timeout minus this value.
	 */
	protected int overflowDelayTime=1000;
    protected int selectTO=1000;

    /**
     * How many times one entry may be sent before onSlideWindow gives up on it; like timeout, it
     * is copied once when the send loop starts.
     */
    protected int trys=3;

	protected Selector selector=null;
	/**
	 * wndSemaphore holds one permit per free window slot, taken in onSubmitSMS/onSubmitMMS and
	 * given back when an entry leaves wndList; waitSendSemaphore counts pending send work and
	 * starts at zero.
	 */
	protected Semaphore wndSemaphore=null;
	protected Semaphore waitSendSemaphore=null;
	protected Thread sendThread=null;
	protected Thread recvThread=null;
	protected Thread activeThread=null;

    protected SocketChannel socket=null;
	protected String host;
	protected int port;
	protected String user;
	protected String passwd;
	protected String corpId;
	protected String spNum;
	protected String spNode;
	protected int loginMode;
    protected LinkedList wndList;

    public int subConnectionId=0;

	/**
	 * Guards every read and change of wndList made by the submit methods, the response handlers
	 * and the send loop.
	 */
	protected Object wndListLock=new Object();

	protected IDGenerator idGen=new SynMemIDGenerator();

	public SMSCallback msgCallback=null;

	public boolean isQuit=false;

	protected boolean bControlMtSpeed=false;
	/**
	 * Gap between two sends in hundredths of a millisecond (mtSpan_UNIT is the scale of 100), used
	 * only when bControlMtSpeed is true.
	 */
	protected long mtSpan=0l;
	private  final long mtSpan_UNIT=100l;
	private SpeedControlTypeEnum speedControlType = SpeedControlTypeEnum.SMS;
	//彩信相关属性
	protected String attachFolder="/";
	protected MMSCallback mmsCallback=null;

	protected boolean socketBusy=false;
	private Object objSocketBusy=new Object();

	protected boolean bShortConnnection=false;
	private Object objShortConnnection=new Object();

	protected boolean activeTesting=false;
	protected long activeTestTime=0;
	private Object objActiveTesting=new Object();

	/**
	 * Result codes that mean the gateway wants the submit sent again rather than finished; filled
	 * through addResendResultCode and checked by the submit response handlers.
	 */
	protected HashSet resendResultSet=new HashSet();

	protected boolean bWaitingGWFree=false;
	private Object objWaitingGWFree=new Object();
	protected long resetWndTime=0;

	/**
	 * Groups of parts of multi-part incoming messages still being collected; also the lock shared
	 * by addMoToLongSMSMap and the timer's scanLongSmsList.
	 */
	protected LinkedList longMoSMSList=new LinkedList();

	/**
	 * Maps a sequence id to the ReserveObject a caller of submitReservePack is waiting on; wrapped
	 * in a mutex-backed SyncMap because the receive thread reads it while callers add and remove.
	 */
	protected Map reserveMap=new SyncMap(new HashMap(),new Mutex() );

	/**
	 * Updated each time onRead2 parses a complete packet; onActive sends a keep-alive test only
	 * when no packet has arrived for 30 seconds.
	 */
	protected long lastdataFlowTime=System.currentTimeMillis();

	private Timer scanLongSMSTimer=null;

	private boolean isLogouting=false;

	/**
	 * Set after a send timeout or failed entry so that onActive sends a test on its next pass even
	 * if data has flowed recently.
	 */
	private boolean willActiveTest=false;
	private final long createdTime=System.currentTimeMillis();

	private boolean isGW2GW=false;

	//MO是否需要组长短信
	private boolean isMoAssemble = true;

	public  CommonSMS(){

	}

	public CommonSMS(String host,
			int port,
			String user,
			String passwd,
			String corpId,
			String spNum,
			String spNode,
			int loginMode,
			int connId,
			int wndSize,
			int timeout,
			int trys,
			int listenport,
			int speed,
			SMSCallback msgCallback) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.passwd = passwd;
		this.corpId = corpId;
		this.spNum = spNum;
		this.spNode = spNode;
		this.loginMode=loginMode;
		this.connId = connId;
		this.wndSize=wndSize;
		this.timeout=timeout;
		this.trys=trys;
		this.msgCallback=msgCallback;
		wndList=new LinkedList();
		wndList.clear();
		// The window starts with wndSize free permits and the pending counter with none, so the
		// send loop sleeps until the first submit is queued.
		wndSemaphore=new Semaphore(wndSize);
		waitSendSemaphore=new Semaphore(0);
		connected = false;

		// A positive speed turns on send throttling; zero or a negative value leaves throttling
		// off rather than dividing by zero.
		if(speed>0){
			this.controlMtSpeed(speed);
		}
	}

	public void setHostIp(String host){
		this.host = host;
	}

	public void setHostPort(int port){
		this.port=port;
	}

	/**
	 * Only a login result of 0 counts as success; subclasses may override this for gateways with
	 * other success codes.
	 */
	protected boolean isLoginSuccess(int loginResult) {
		boolean _bRet=false;
		if(loginResult==0)
		_bRet=true;
		return _bRet;
	}

	/**
	 * Connects in blocking mode, then switches the channel to non-blocking and registers it for
	 * reads before sending the login, so the login response is picked up by the receive thread.
	 * Returns 0 when the login request was written or the connection was already started, and -1
	 * when connect or the login write fails. The three worker threads start only after the login
	 * is written; the keep-alive thread is left unstarted for short connections.
	 */
	public synchronized int startSMSInternal(){
		int _nRet=-1;
		if(!isStarted()){
			log.info(getDesc()+"开始连接....");
			if(!connect()){
				_nRet=-1;
				log.info(getDesc()+"连接失败"+host+" 端口"+port+"失败");
			}
			else{
				log.info(getDesc()+"连接"+host+" 端口"+port+"成功");
				try{
					// A registration failure is only logged; the login is still attempted, but no
					// reply would then reach onRead2.
					socket.configureBlocking(false);
					socket.register(selector, SelectionKey.OP_READ);
				}catch(Exception ex){
					log.error(ex.getMessage(),ex);
				}
				// If the login cannot be written the socket is closed again and started stays
				// false, so startSMS will not create its timer.
				if(!loginwithnoreply()){
					disconnect();
					log.info(getDesc()+"login失败");
				}
				else{
					_nRet=0;
					isQuit=false;

					recvThread = new Thread(new RecvRunnable(this));
					activeThread = new Thread(new ActiveRunnable(this));
					sendThread = new Thread(new SendRunnable(this));
					recvThread.start();

					if(!this.isShortConnnection())
				      activeThread.start();

					sendThread.start();
					this.setStarted(true);
				}
			}
		}
		else{
			_nRet=0;
		}
		return _nRet;
	}

	/**
	 * The timer is created only after a successful start; it first fires after 30 seconds and then
	 * every 30 seconds, running the long-message scan and relogin.
	 */
	public int startSMS() {
		int _nRet=startSMSInternal();
		if(this.isStarted()){
			scanLongSMSTimer=new Timer();
			scanLongSMSTimer.schedule(new ScanLongSMSTask(), 30000l, 30000l);
		}
		return _nRet;
	}

	/**
	 * Does nothing when not started. Under the object's lock it sets isQuit and calls notifyAll so
	 * loops waiting on this monitor wake and see the quit flag, then sends a logout. Each worker
	 * is then interrupted and given up to 10 seconds to end, and is stopped by force if still
	 * alive. Always returns true.
	 */
	public boolean stopSMSInternal() {

		if(this.isStarted()){
			synchronized(this){
				log.info(getDesc()+"正在stopping ");
				isQuit=true;
				this.notifyAll();
				logout();
				setConnected(false);
				setReconnecting(false);
				retrys=0;
			}

			log.info(getDesc()+"正在stopping sendThread ");
			try{
			  if((sendThread!=null)&&sendThread.isAlive()){
				   sendThread.interrupt();
				   sendThread.join(10*1000);
				   if(sendThread.isAlive())
					   sendThread.stop();
				   sendThread=null;
				}
			}catch(InterruptedException e){
				log.error(e.getMessage(), e);
			}

			log.info(getDesc()+"正在stopping recvThread ");
			try{
			  if((recvThread!=null)&&recvThread.isAlive()){
				   recvThread.interrupt();
				   recvThread.join(10*1000);
				   if(recvThread.isAlive())
					   recvThread.stop();
					   recvThread=null;
				}
			}catch(InterruptedException e){
				log.error(e.getMessage(), e);
			}

			log.info(getDesc()+"正在stopping activeThread ");
			try{
			  if((activeThread!=null)&&activeThread.isAlive()){
				   activeThread.interrupt();
				   activeThread.join(10*1000);
				   if(activeThread.isAlive())
					   activeThread.stop();
					   activeThread=null;
				}
			}catch(InterruptedException e){
				log.error(e.getMessage(), e);
			}

		  log.info(getDesc()+"完成Stopping");
		  this.setStarted(false);
	   }
		return true;
	}

	public boolean stopSMS() {
		if (scanLongSMSTimer!=null){
			scanLongSMSTimer.cancel();
			scanLongSMSTimer=null;
		}
		boolean _bRet=stopSMSInternal();
		return _bRet;
	}

	/**
	 * Converts messages per second into a gap in hundredths of a millisecond: for speed 30, mtSpan
	 * is 100000/30 = 3333, about 33.3 ms between sends. A speed of 0 would throw
	 * ArithmeticException.
	 */
	public void controlMtSpeed(int speed){
		this.bControlMtSpeed=true;
		this.mtSpan=(1000l*mtSpan_UNIT)/speed;
	}

	protected abstract ISMSHead createSMSHead();

	protected abstract ISMSPackage createLoginPackage();
	protected abstract IRespPackage createLoginRespPackage();
	protected abstract IRespPackage createLoginRespPackage(ISMSPackage loginPackage);

	protected abstract ISMSPackage createActiveTestPackage();
	protected abstract IRespPackage createActiveTestRespPackage();
	protected abstract IDeliverPackage createDeliverPackage();
	protected abstract IRespPackage createDeliverRespPackage(IDeliverPackage deliverPackage);

	protected abstract IDeliverPackage createReportPackage();
	protected abstract IRespPackage createReportRespPackage(IDeliverPackage reportPackage);
	protected abstract IRespPackage createLogoutRespPackage();
	protected abstract ISubmitRespPackage createSubmitRespPackage();

	protected ISubmitMultiRespPackage createSubmitMultiRespPackage(){return null;}

	protected abstract ISMSPackage createSubmitPackage(ISubmitMsg submit);

	//彩信相关
	protected IDeliverPackage createMMSDeliverPackage(){
		return null;
	}

	protected IRespPackage createMMSDeliverRespPackage(IDeliverPackage smsPackage) {
		return null;
	}

	protected ISubmitRespPackage createMMSSubmitRespPackage(){
		return null;
	}

	protected ISMSPackage createMMSSubmitPackage(ISubmitMsg submit){
		return null;
	}

	protected IDeliverPackage createMMSReportPackage() {
		return null;
	}

	protected IRespPackage createMMSReportRespPackage(IDeliverPackage smsPackage) {
		return null;
	}

	protected ISMSPackage createQueryReportPackage(String inMsgs){
		return null;
	}


	 //发送短信
	public boolean onSubmitSMS(ISubmitMsg submit) {
		// Blocks until a window slot is free, then appends the submit stamped with this
		// connection's corpId and releases one pending permit to wake the send loop. The return
		// value is the preset true.
		boolean _acquired=true;
		try {
			submit.setCorpId(this.corpId);
			this.wndSemaphore.acquire();
			WND_DATA _wnddata=new WND_DATA(submit);
			synchronized(this.wndListLock){
				this.wndList.add(_wnddata);
			}
			this.waitSendSemaphore.release();
		} catch (InterruptedException e) {
		}
		return _acquired;
	}

	//彩信相关
	public boolean onSubmitMMS(ISubmitMsg submit) {
		// Same queueing as onSubmitSMS, but the entry's type is set to 1, which makes the send
		// loop call SubmitMMS and report through mmsCallback.
		boolean _acquired=true;
		try {
			submit.setCorpId(this.corpId);
			this.wndSemaphore.acquire();
			WND_DATA _wnddata=new WND_DATA(submit);
			_wnddata.type=1;
			synchronized(this.wndListLock){
				this.wndList.add(_wnddata);
			}
			this.waitSendSemaphore.release();
		} catch (InterruptedException e) {
		}
		return _acquired;
	}

	//处理发送响应
	protected boolean onSubmitResp(int seqid,ISubmitRespPackage respPackage){
		// For a normal result the entry is removed by seqid, its slot freed and the result,
		// message id, channel id and successful phones copied onto the submit before msgCallback
		// is told; the callback's return value is returned. For a result in resendResultSet the
		// entry stays in the window and is rescheduled by resetWndData, and false is returned. A
		// seqid not in the window is only logged.
		boolean _bRet=false;

		if(!isResendResultCode(respPackage.getResult())){
			WND_DATA _wnddata=releaseWndData(seqid);

			if (_wnddata!=null){
				ISubmitMsg _submit=_wnddata.submit;
				_submit.setResult(respPackage.getResult());
				_submit.setMsgId(respPackage.getMsgId());
				_submit.setChanId(this.connId);
				_submit.setSuccPhones(respPackage.getSuccPhones());

				if(this.msgCallback!=null){
					_bRet=this.msgCallback.onSubmitedSMS(_submit);
				}
			}
			else {
				log.info(getDesc()+"onSubmitResp在wndList没有找到seqId的短信");
			}
		}
		else{
			log.info(getDesc()+"发送速度过快,消息重发");
			resetWndData(seqid);
		}
		return _bRet;
	}

	//处理群发响应
	protected boolean onSubmitMultiResp(int seqid,ISubmitMultiRespPackage respPackage){

		// Works like onSubmitResp but lets postSubmitMultiResp add per-recipient details before
		// the callback, and does not copy successful phones itself.
		boolean _bRet=false;

		if(!isResendResultCode(respPackage.getResult())){
			WND_DATA _wnddata=releaseWndData(seqid);
			if (_wnddata!=null){
				ISubmitMsg _submit=_wnddata.submit;
				_submit.setResult(respPackage.getResult());
				_submit.setMsgId(respPackage.getMsgId());
				_submit.setChanId(this.connId);
				postSubmitMultiResp(_submit, respPackage);
				if(this.msgCallback!=null){
					_bRet=this.msgCallback.onSubmitedSMS(_submit);
				}
			}
			else {
				log.info(getDesc()+"onSubmitResp在wndList没有找到seqId的短信");
			}
		}
		else{
			resetWndData(seqid);
		}

		return _bRet;
	}

	//群发响应的后续处理,由子类实现
	protected void postSubmitMultiResp(ISubmitMsg inMsg, ISubmitMultiRespPackage inResp) {


	}

	//处理彩信发送响应
	protected boolean onSubmitMMSResp(int seqid,ISubmitRespPackage respPackage){
		// Besides the steps of onSubmitResp, a resend code marks the gateway as busy through
		// setWaitingGWFree(true), which makes isBusy report true for up to 60 seconds; any other
		// result clears that mark.
		boolean _bRet=false;
		if(!isResendResultCode(respPackage.getResult())){
			WND_DATA _wnddata=releaseWndData(seqid);
			if (_wnddata!=null){
				ISubmitMsg _submit=_wnddata.submit;
				_submit.setResult(respPackage.getResult());
				_submit.setChanId(this.connId);
				_submit.setMsgId(respPackage.getMsgId());
				_submit.setSuccPhones(respPackage.getSuccPhones());

				if(this.mmsCallback!=null){
					_bRet=this.mmsCallback.onSubmitedMMS(_submit);
				}
			}
			else {
				log.info(getDesc()+"onSubmitResp在wndList没有找到seqId的短信");
			}
			setWaitingGWFree(false);
		}
		else{
			resetWndData(seqid);
			setWaitingGWFree(true);
		}
		return _bRet;
	}

	/**
	 * Gives up on an entry: stores the result, reports it through the SMS or MMS callback by type,
	 * removes it at wndPos, frees its slot and asks for a keep-alive test. Both callers in this
	 * class hold wndListLock and pass the index they are iterating at, so wndPos must still point
	 * at wnddata.
	 */
	protected boolean onSubmitError(WND_DATA wnddata,int wndPos,int result){
		boolean _bRet=false;

		wnddata.submit.setResult(result);

		if(wnddata.type!=1&&this.msgCallback!=null){
			this.msgCallback.onSubmitedSMS(wnddata.submit);
		}
		else if(wnddata.type==1&&this.mmsCallback!=null){
			this.mmsCallback.onSubmitedMMS(wnddata.submit);
		}
		this.wndList.remove(wndPos);
		this.wndSemaphore.release();

		this.willActiveTest=true;
		log.debug("从滑动窗口里移除短信"+wnddata.submit.toString());

		return _bRet;
	}

	//释放滑动窗口
	protected WND_DATA releaseWndData(int seqid){
		// Linear search for the first entry with this seqid; on a hit it leaves the window and its
		// slot is freed. An unknown seqid returns null and frees nothing.
		WND_DATA _retWndData=null;
		WND_DATA _wnddata=null;
		log.debug(getDesc()+"releaseWndData,wndList.size = "+wndList.size());
		synchronized(this.wndListLock){
		  for(int i=0;i<this.wndList.size();i++){
			 _wnddata=(WND_DATA)wndList.get(i);
			if (_wnddata.seqid==seqid){
			   this.wndList.remove(i);
			   this.wndSemaphore.release();
			   _retWndData=_wnddata;
			   break;
			}
		  }
	 }
	 return _retWndData;
	}

	//重新发送短信
	protected boolean resetWndData(int seqid){
		boolean _bRet=false;
		WND_DATA _wnddata=null;
		synchronized(this.wndListLock){
			for(int i=0;i<this.wndList.size();i++){
				_wnddata=(WND_DATA)wndList.get(i);
				if (_wnddata.seqid==seqid){
					//保持已发送状态,发送时间前移,使其在overflowDelayTime后超时重发
					_wnddata.send=1;
					// The back-dated time makes the timeout branch of onSlideWindow fire after
					// overflowDelayTime: with timeout 60000 and overflowDelayTime 1000, the entry
					// times out about one second from now, and trys 0 lets it be resent up to trys
					// times again.
					_wnddata.trys=0;
					_wnddata.time=System.currentTimeMillis()-timeout+overflowDelayTime;
					log.info("resetWndData,准备重发");
					_bRet=true;
					break;
				}
			}
		}
		return _bRet;
	}

	//发送数据
	protected boolean send(byte[] buff,int len) throws IOException,InterruptedException{
		boolean _bRet=false;

		if(this.socket!=null&&this.socket.isConnected()){
			ByteBuffer block=ByteBuffer.wrap(buff, 0, len);

			int times=0;
			int sentBytes=0;
			while(block.hasRemaining()&&(times<5)){
				int _writebytes=this.socket.write(block);

				if(_writebytes<0){
					break;
				}
				else if(_writebytes==0){
					times++;
				    log.info("下发字节空="+times+"，总下发数"+sentBytes);
				    Thread.sleep(100);
				}
				else{
					sentBytes+=_writebytes;
					times=0;
				}
			}

			if((!block.hasRemaining())){
				this.socket.socket().getOutputStream().flush();
				_bRet=true;
			}
		}

		return _bRet;
	}

	protected boolean send(String filePath,int len) throws IOException,InterruptedException{
		return send(this.socket,filePath,len);
	}

	//接收数据
	protected int receive(byte[] pack)throws IOException,InterruptedException{
		// Fills pack from the channel, sleeping 100 ms after each empty read and giving up after
		// 100 empty reads in a row, about 10 seconds without data. Returns -1 when there is no
		// connected socket, otherwise the number of bytes read; pack is written only when it was
		// filled completely.
		int _nRet=-1;
		if(this.socket!=null&&this.socket.isConnected()){
			ByteBuffer _dst=ByteBuffer.allocate(pack.length);
			int _readbyteLen=0;
			int times=0;

			while((_dst.hasRemaining())&&(times<100)){
				int _tempBytes=this.socket.read(_dst);
				if(_tempBytes<0){
					break;
				}
				else if(_tempBytes==0){
					times++;
				    log.info("接收字节空="+times+"，总接收数"+_readbyteLen);
				    Thread.sleep(100);
				}
				else{
					   _readbyteLen+=_tempBytes;
					   times=0;
				}
			}

			if(!_dst.hasRemaining())
				_nRet=pack.length;
			else
				_nRet=pack.length-_dst.remaining();

			if(_nRet==pack.length){
				System.arraycopy(_dst.array(), 0, pack, 0, _dst.array().length);
			}
		}
		return _nRet;
	}

	/**
	 * Same reading rule as receive, with an extra log line when the peer closes the stream; used
	 * by the blocking login.
	 */
	protected int receive2(byte[] pack)throws IOException,InterruptedException{
		int _nRet=-1;
		if((this.socket!=null)&&(this.socket.isConnected())){
			ByteBuffer _dst=ByteBuffer.allocate(pack.length);
			int _readbyteLen=0;
			int times=0;

			while((_dst.hasRemaining())&&(times<100)){
				int _tempBytes=this.socket.read(_dst);
				if(_tempBytes<0){
					log.info("接收字节返回-1");
					break;
				}
				else if(_tempBytes==0){
					times++;
				    log.info("接收字节空="+times+"，总接收数"+_readbyteLen);
				    Thread.sleep(100);
				}
				else{
					   _readbyteLen+=_tempBytes;
					   times=0;
				}
			}

			if(!_dst.hasRemaining())
				_nRet=pack.length;
			else
				_nRet=pack.length-_dst.remaining();

			if(_nRet==pack.length){
				System.arraycopy(_dst.array(), 0, pack, 0, _dst.array().length);
			}
		}
		return _nRet;
	}

	//连接网关
	protected boolean connect(){
		// Closes any previous socket and selector first, then connects in blocking mode with a
		// fresh selector. Setting phsicalConnected on success is what lets onRecv leave its wait
		// loop. Any failure is logged and returns false.
		boolean _ret=false;

  		try {
  			disconnect();

  			InetSocketAddress address = new InetSocketAddress(host, port);
  			socket = SocketChannel.open();
			socket.socket().setSoTimeout(10000);

			socket.connect(address);
			    socket.configureBlocking(true);
			    while(!socket.finishConnect()){
			    	Thread.sleep(1000);
			    }
			    selector= Selector.open();
			if (socket.isConnected()) {
				setPhsicalConnected(true);
				_ret=true;
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return _ret;
	}

	//断开网关
	protected void disconnect(){
		// Clears the logical, physical, logout and keep-alive flags before closing, so the worker
		// loops go back to waiting. The selector is woken before it is closed so a thread blocked
		// in select returns.
		try {
			log.info(getDesc()+"starting disconnect");
			this.setLogouting(false);
			this.setConnected(false);
			setPhsicalConnected(false);
			this.setActiveTesting(false);

			log.info(getDesc()+"disconnect starting close selecter");
			if(this.selector!=null){
				selector.wakeup();
				selector.close();
				selector=null;
			}

			log.info(getDesc()+"disconnect starting close socket");
			if(this.socket!=null){
			 this.socket.close();
			 this.socket=null;
			}

			log.info(getDesc()+"disconnect end");
		}
		catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}
   /**
    * Sets the head's body size before taking its bytes, so the head written to the wire carries
    * the body length; e.g. a 20-byte body behind a 12-byte head yields a 32-byte array. A null
    * package or null body yields the head alone.
    */
   protected byte[] packSendMsg(ISMSHead head,ISMSPackage pack){
		byte[] _send=null;
		if(pack!=null){
			byte[] _packbytes=pack.getBytes();
			if(_packbytes!=null){
				head.setBodySize(_packbytes.length);
				log.info("head.bodysize="+head.getBodySize());
				_send=new byte[head.getHeadSize()+head.getBodySize()];
				System.arraycopy(head.getHeadBytes(), 0, _send, 0, head.getHeadSize());
				System.arraycopy(_packbytes, 0, _send, head.getHeadSize(), head.getBodySize());
			}
			else{
				_send=new byte[head.getHeadSize()];
				System.arraycopy(head.getHeadBytes(), 0, _send, 0, head.getHeadSize());
			}
		}
		else{
			_send=new byte[head.getHeadSize()];
			System.arraycopy(head.getHeadBytes(), 0, _send, 0, head.getHeadSize());
		}

		return _send;
	}

/**
 * socketBusy is raised for the whole read and cleared in finally even if onRead2 throws. When
 * onRead2 reports a broken read, the connection is closed and rebuilt, unless the client is
 * quitting or uses short connections.
 */
protected void handleKey2(SelectionKey key) throws Exception{
	SocketChannel channel=null;
	try{
		log.info(getDesc()+" 开始处理读取键:"+key);
		this.setSocketBusy(true);
		channel = (SocketChannel)key.channel();
		if(!onRead2(channel)){
			if(!this.isQuit&&(!this.isShortConnnection())){
				this.disconnect();
				onSocketError();
			}
		}
	 }
   catch(Exception ex){
	   throw ex;
   }
   finally{
		this.setSocketBusy(false);
    }

}

	/**
	 * Reads one packet and dispatches on its type. Returns false only when the head or the
	 * announced body could not be read in full, which handleKey2 treats as a broken connection; a
	 * recognised packet, or an unknown one claimed by a waiting submitReservePack caller, returns
	 * true. Replies reuse the received head with its type switched, so the response keeps the
	 * request's sequence id.
	 */
	protected boolean onRead2(SocketChannel client) throws Exception{

		boolean _bRet=false;
		boolean _bContinue=true;
		ISMSHead _head=createSMSHead();
	     //读取包头
		byte[] _headBytes=new byte[_head.getHeadSize()];
		int _revd=0;

		_revd=receive(client,_headBytes);

		// A short head read skips all handling and leaves lastdataFlowTime unchanged.
		if(_revd==_head.getHeadSize()){
			_head.parseHead(_headBytes);
			logDataPacket(" receive head ",_headBytes);
			ISMSHead.PackageType _type=_head.getPackageType();

			byte[] _body=null;
            log.info(getDesc()+"head : body length-"+_head.getBodySize()+",seqId"+_head.getSeqId()+",cmdtype="+_type);

			// A body is read only when the head announces one and passes check(); otherwise the
			// handlers below parse a null body.
			if(_head.getBodySize()>0
					&&_head.check()){
				//读取包体
				_body=new byte[_head.getBodySize()];
				_revd=receive(client,_body);

				if(_revd!=_head.getBodySize()){
					log.info(getDesc()+"接收到包体长度不对，返回值"+_revd);
					_bContinue=false;
				}
			}

			if(_bContinue){
				_bRet=true;
				IRespPackage _resp=null;
				// Counts as traffic for onActive, which then skips its keep-alive test for the
				// next 30 seconds.
				this.lastdataFlowTime=System.currentTimeMillis();

				// The peer may itself log in to this side; the reply is built from the parsed
				// request and written straight back on the same channel.
				if(_type==ISMSHead.PackageType.PT_Login){
   				//处理登录请求
					ISMSPackage _login=createLoginPackage();
					_login.parsePackage(_body);
					_login.setHead(_head);
					logDataPacket(" Login message",_body);

					_head.setPackageType(ISMSHead.PackageType.PT_LoginResp);
					_resp = createLoginRespPackage(_login);
					log.info("login response packSendMsg");
					byte[] _databytes  = packSendMsg(_head,_resp);
					logDataPacket(" login response ",_databytes);
					if((_databytes!=null)&&(_databytes.length>0)){
						if(send(client,_databytes,_databytes.length)){
							log.info(getDesc()+Thread.currentThread().getName()+"发送了login response");
						}
					}
					_login=null;
					_databytes=null;
				}
				else if (_type==ISMSHead.PackageType.PT_LoginResp){
					// Any login response ends the current reconnect attempt and resets the retry
					// count used by relogin.
					this.setReconnecting(false);
					retrys=0;
					//处理登录响应
		     		logDataPacket(" receive login response body ",_body);

					IRespPackage _loginRespPackage=createLoginRespPackage();
					_loginRespPackage.setHead(_head);
					_loginRespPackage.parsePackage(_body);
					int _nResult=_loginRespPackage.getResult();
					log.info(getDesc()+"login返回值为"+_nResult+" ("+_loginRespPackage.getResultDesc()+")");
					_loginRespPackage=null;
					// On success connected is set under this object's lock and notifyAll wakes the
					// send, keep-alive and receive loops waiting on it.
					if(isLoginSuccess(_nResult)){
						synchronized(this){
						      setSocketBusy(false);
						      this.setConnected(true);
						      this.notifyAll();
						}
					}
					else{
						//login is failed,establish physical connect again
						this.disconnect();
						this.setReconnecting(true);
						this.reconnectingTime=System.currentTimeMillis();
					}
				}
				else if(_type==ISMSHead.PackageType.PT_LogoutResp){
					//处理登出响应
					log.info(getDesc()+"开始处理logout Resp");
					// Acts only when logout was requested by this side; if the closed channel is
					// the current socket, the client is marked disconnected and the selector
					// closed so the receive loop drops out of select.
					if(this.isLogouting()){
						this.setLogouting(false);
						client.close();
						if(this.socket==client){
							log.info(getDesc()+"设置连接状态false");
							this.setConnected(false);
							log.info(getDesc()+"关闭selector");
							this.selector.wakeup();
							selector.close();
						}
					}
					log.info(getDesc()+"结束处理logout Resp ");
				}
				else if(_type==ISMSHead.PackageType.PT_Logout){
					//处理登出
					log.info(getDesc()+"处理logout");
					_head.setPackageType(ISMSHead.PackageType.PT_LogoutResp);
					_resp = createLogoutRespPackage();
					if(send(client,packSendMsg(_head,_resp),_head.getHeadSize()+_head.getBodySize())){
						log.info(getDesc()+Thread.currentThread().getName()+"发送了logout response");
					}
				}
				//处理激活测试响应
				else if(_type==ISMSHead.PackageType.PT_ActiveTestResp){

					log.info(getDesc()+"收到ActiveTestResp");
					this.setActiveTesting(false);
					_resp = createActiveTestRespPackage();
				 	if(_resp!=null)
					    _resp.parsePackage(_body);
				}
				//处理激活测试
				else if(_type==ISMSHead.PackageType.PT_ActiveTest){

					// Answers a keep-alive test from the gateway with a head-only or
					// subclass-built response, leaving the client's own test state untouched.
					_resp =createActiveTestRespPackage();
					_head.setPackageType(ISMSHead.PackageType.PT_ActiveTestResp);
					send(client,packSendMsg(_head,_resp),_head.getHeadSize()+_head.getBodySize());
					log.debug(getDesc()+"处理了active test");
				}
				//处理短信请求
				else if(_type==ISMSHead.PackageType.PT_Deliver){
					IDeliverPackage _deliverPackage=createDeliverPackage();
					logDataPacket(" Deliver message",_body);
					_deliverPackage.setHead(_head);
					_deliverPackage.parsePackage(_body);

					// The response is written before the callback runs, so the gateway gets its
					// acknowledgement even if the callback throws.
					_head.setPackageType(ISMSHead.PackageType.PT_DeliverResp);
					_resp=createDeliverRespPackage(_deliverPackage);
					byte[] _respBytes=packSendMsg(_head,_resp);
					send(client,_respBytes,_head.getHeadSize()+_head.getBodySize());

					log.info(getDesc()+"发送了deliver response");
					if(_deliverPackage.isReport()){
						IReportMsg report=_deliverPackage.getReportMsg();
						report.setChanId(connId);
						this.msgCallback.onMTReportSMS(report);
					}
					else{
						IDeliverMsg deliver=_deliverPackage.getDeliverMsg();
						deliver.setChanId(connId);
						deliver.setCorpId(this.corpId);

						// Parts of a multi-part message are held until all arrive when assembly is
						// on; with assembly off, or for a single part, the message goes straight
						// to the callback.
						if (isMoAssemble() && deliver.getCountOfSms()>1){
							addMoToLongSMSMap(deliver);
						}
						else{
							this.msgCallback.onDeliverSMS(deliver);
						}

					}
					_deliverPackage=null;
					_respBytes=null;
				}
				else if(_type==ISMSHead.PackageType.PT_Forward){
					//处理GW2GW的forward 请求
					IDeliverPackage _deliverPackage=createDeliverPackage();
						logDataPacket(" fwd message",_body);

					_deliverPackage.parsePackage(_body);

					_head.setPackageType(ISMSHead.PackageType.PT_ForwardResp);
					_resp=createDeliverRespPackage(_deliverPackage);

					send(client,packSendMsg(_head,_resp),_head.getHeadSize()+_head.getBodySize());
					log.info(getDesc()+"发送了deliver response");

					if(_deliverPackage.isReport()){

						IReportMsg report=_deliverPackage.getReportMsg();
						report.setChanId(connId);
						this.msgCallback.onMTReportSMS(report);
					}
					else{
						IDeliverMsg deliver=_deliverPackage.getDeliverMsg();
						deliver.setChanId(connId);
						deliver.setCorpId(this.corpId);

						// Forwarded messages with more than one part are collected whether or not
						// isMoAssemble is on.
						if((deliver.getCountOfSms()>1)){
							addMoToLongSMSMap(deliver);
						}
						else{
							this.msgCallback.onDeliverSMS(deliver);
						}

					}
					_deliverPackage=null;
				}
				else if(_type==ISMSHead.PackageType.PT_ForwardResp){
					//处理GW2GW的forward 响应
					logDataPacket(" fwd resp",_body);
					ISubmitRespPackage _submitResp=createSubmitRespPackage();
					_submitResp.setHead(_head);

					if(_submitResp.parsePackage(_body)){
						this.onSubmitResp(_head.getSeqId(), _submitResp);
						if(_submitResp.getResult()!=0){
							log.info(getDesc()+" response return "+_submitResp.getResult()+", "+_submitResp.getResultDesc());
						}
					}
					_submitResp=null;
				}
				//处理状态报告下发
				else if(_type==ISMSHead.PackageType.PT_Report){

					IDeliverPackage _reportPackage=createReportPackage();
					_reportPackage.setHead(_head);
					_reportPackage.parsePackage(_body);

					logDataPacket(" report message",_body);

					_head.setPackageType(ISMSHead.PackageType.PT_ReportResp);
					IReportMsg report=_reportPackage.getReportMsg();
					_resp = createReportRespPackage(_reportPackage);

					// The report callback runs only when the response was written; a failed write
					// is only logged.
					if(send(client,packSendMsg(_head,_resp),_head.getHeadSize()+_head.getBodySize())){
						log.info("下发report response成功");
						report.setChanId(connId);
						this.msgCallback.onMTReportSMS(report);
					}
					else{
						log.info("下发report response失败");
					}
					_reportPackage=null;
				}
				//处理发送响应
				else if(_type==ISMSHead.PackageType.PT_SubmitResp){
					logDataPacket(" submit resp",_body);
					ISubmitRespPackage _submitResp =createSubmitRespPackage();
					_submitResp.setHead(_head);
					if(_submitResp.parsePackage(_body)){
						this.onSubmitResp(_head.getSeqId(), _submitResp);
						if(_submitResp.getResult()!=0){
							log.info(getDesc()+" response return "+_submitResp.getResult()+", "+_submitResp.getResultDesc());
						}
					}
					_submitResp=null;
				}
				//处理群发响应
				else if(_type==ISMSHead.PackageType.PT_SubmitMultiResp){
					logDataPacket(" submit multi resp",_body);
					ISubmitMultiRespPackage _submitResp =createSubmitMultiRespPackage();
					_submitResp.setHead(_head);
					if(_submitResp.parsePackage(_body)){
						this.onSubmitMultiResp(_head.getSeqId(), _submitResp);
						if(_submitResp.getResult()!=0){
							log.info(getDesc()+" response return "+_submitResp.getResult()+", "+_submitResp.getResultDesc());
						}
					}
					_submitResp=null;
				}
				//处理彩信下发
				else if(_type==ISMSHead.PackageType.PT_DeliverMMS){
					IDeliverPackage _deliverPackage=createMMSDeliverPackage();
					if(_deliverPackage!=null){
						_deliverPackage.parsePackage(_body);
						logDataPacket(" Deliver MMS message",_body);
						IMMSDeliverMsg deliver=(IMMSDeliverMsg)_deliverPackage.getDeliverMsg();
						deliver.setChanId(this.connId);
						deliver.setCorpId(this.corpId);

						// The attachment bytes follow the packet on the same stream. They are
						// saved in attachFolder under a random UUID name that keeps the original
						// suffix, e.g. a path ending in .jpg becomes a UUID plus .jpg. When fewer
						// bytes than attachsize arrive, the attach path is set to an empty string.
						if(deliver.getAttachsize()>0){
							String _fileName=UUID.randomUUID().toString();
							FileOperate _fp=new FileOperate();
							String _fileSuffix=_fp.getFileSuffix(deliver.getAttachPath());
							if(_fileSuffix.length()>0){
								_fileName+="."+_fileSuffix;
							}
							if(this.receive(client, getAttachFolder()+_fileName,deliver.getAttachsize())
									==deliver.getAttachsize()){
								deliver.setAttachPath(getAttachFolder()+_fileName);
								deliver.postAttach();
							}
							else{
								deliver.setAttachPath("");
							}
						}
						_head.setPackageType(ISMSHead.PackageType.PT_DeliverMMSResp);
						_resp=this.createMMSDeliverRespPackage(_deliverPackage);
						send(client,packSendMsg(_head,_resp),_head.getHeadSize()+_head.getBodySize());
						log.info(getDesc()+"发送了deliver response");
						if(this.mmsCallback!=null){
							this.mmsCallback.onDeliverMMS(deliver);
						}
						_deliverPackage=null;
					}
				}
				//处理彩信发送响应
			  	else if(_type==ISMSHead.PackageType.PT_SubmitMMSResp){
					logDataPacket(" submit MMS resp",_body);
					ISubmitRespPackage _submitResp =createMMSSubmitRespPackage();
					_submitResp.setHead(_head);
					if(_submitResp.parsePackage(_body)){
						this.onSubmitMMSResp(_head.getSeqId(), _submitResp);
						if(_submitResp.getResult()!=0){
							log.info(getDesc()+" response return "+_submitResp.getResult()+", "+_submitResp.getResultDesc());
						}
					}
					_submitResp=null;
				 }
				//处理彩信状态报告下发
				else if(_type==ISMSHead.PackageType.PT_ReportMMS){
					IDeliverPackage _reportPackage=createMMSReportPackage();
					_reportPackage.parsePackage(_body);
					logDataPacket(" report message",_body);
					_head.setPackageType(ISMSHead.PackageType.PT_ReportMMSResp);
					_resp=this.createMMSReportRespPackage(_reportPackage);
					send(client,packSendMsg(_head,_resp),_head.getHeadSize()+_head.getBodySize());
					IReportMsg report=_reportPackage.getReportMsg();
					report.setChanId(this.connId);
					if(this.mmsCallback!=null){
						this.mmsCallback.onMTReportMMS(report);
					}
			        _reportPackage=null;
		        }
				else if(_type==ISMSHead.PackageType.PT_QueryResp){
					logDataPacket(" query resp",_body);
				}
				else{
				   // Types handled by no branch are offered to a waiting submitReservePack caller
				   // with the same sequence id; with no waiter the packet is logged and false is
				   // returned.
				   _bRet=reserveResp(_head,_body);
				   if(!_bRet)
					log.info(getDesc()+"不能识别的包体:"+_type);
				}
			  _resp=null;
			}//if(_bContinue)
		 }
		else{
			log.info(getDesc()+"接受包头失败,"+"接受的字节长度："+_revd);
		}
		_head = null;
		return _bRet;

	}


	//接收处理线程
 protected void onRecv(){

		// Runs until isQuit. While there is no physical link it waits on this object's monitor for
		// up to a second per pass, so connect or stop can wake it.
		while(!this.isQuit){
			synchronized(this){
				if(!isPhsicalConnected()){
				  try {
						if(!isShortConnnection())
							log.debug(getDesc()+"onRecv 因为没有连接开始等待");
						this.wait(1000);
					} catch (InterruptedException e) {
						log.error(e.getMessage(), e);
				   }
				}
			}

			if(!isPhsicalConnected()){
				log.debug(getDesc()+"RecThread isConnected = false, conntinuing");
				continue;
			}

			try {
				// select returns after selectTO milliseconds even without events, which lets the
				// loop notice isQuit and lost links.
				int _nEvents=selector.select(this.selectTO);
				if(_nEvents!=0){
					Iterator iter=selector.selectedKeys().iterator();
					// Only one selected key is handled per select call; with the single socket
					// registered, that key is the socket's.
					if(iter.hasNext()){
						SelectionKey key = (SelectionKey) iter.next();
						log.info(getDesc()+"recv事件key="+key);
						iter.remove();
				       handleKey2(key);
					}
				}
			}
			catch (IOException e) {
				log.error(e.getMessage(), e);
				this.disconnect();
				if((!this.isQuit)&&(!this.isShortConnnection()))
				  onSocketError();
			}
			catch(ClosedSelectorException e){
				log.error(e.getMessage(), e);
				this.disconnect();
				if((!this.isQuit)&&(!this.isShortConnnection()))
				  onSocketError();
			}
			catch(Exception e){
				log.error(e.getMessage(), e);
			}
		}
		log.debug("recvThread normal exit");
	}

	/**
	 * Keep-alive loop: while connected it wakes about once a second. A test left unanswered for
	 * more than 30 seconds triggers logout, disconnect and a new connection; otherwise a head-only
	 * test is sent when the link has been quiet for 30 seconds or willActiveTest was set.
	 */
	protected void onActive(){

		int _count=0;

		while(!this.isQuit){
			synchronized(this){
				if(!isConnected()){
					try {
						log.debug(getDesc()+"onActive 因为没有连接开始等待");
						this.wait(1000);
					} catch (InterruptedException e) {
						log.error(e.getMessage(), e);
					}
				}
			}

			if(!isConnected()){
				continue;
			}

			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
				log.error(e.getMessage(), e);
			}

			try{
				// activeTesting is cleared by onRead2 on the test response and by disconnect, so
				// it stays set only while a test is outstanding.
				if(this.isActiveTesting()){
					if((System.currentTimeMillis()-this.activeTestTime)>30000){
						this.setActiveTesting(false);
						log.info(getDesc()+"ActiveTest 失败，而开始重新连接");
						logout();
						Thread.sleep(1000);
						disconnect();
						onSocketError();
					}
				}
				else if(!this.hasDataFlowOnSocket()||this.willActiveTest){
					ISMSHead _head=createSMSHead();
					_head.setPackageType(ISMSHead.PackageType.PT_ActiveTest);
					_head.setSeqId(getSeqId());
					log.info(getDesc()+"发起activeTest");
					this.setActiveTesting(true);
					activeTestTime=System.currentTimeMillis();
					send(_head.getHeadBytes(),_head.getHeadSize());
				}

				if(this.willActiveTest){
					this.willActiveTest=false;
				}
			 }catch(java.io.IOException e){
				if((!this.isQuit)&&(!this.isShortConnnection()))
				   onSocketError();
			 }catch(Exception ex){
					log.error(ex.getMessage(), ex);
			 }
		 }

  }

	//处理网络错误
	protected int onSocketError(){
		// Starts at most one reconnect: the reconnecting flag, checked and set under this object's
		// lock, makes later calls return at once until a login response, relogin or stop clears
		// it. The login is only sent here; success is learned later in onRead2. Returns -1 only
		// when the TCP connect fails.
		int _nRet=0;
		log.info(getDesc()+"onSocketError start");
		if(!this.isQuit){
			synchronized(this){
			   if(!this.isReconnecting()&&!this.isQuit){
				   this.setReconnecting(true);
				   this.reconnectingTime=System.currentTimeMillis();
					if(!connect()){
						_nRet=-1;
						log.info(getDesc()+"连接"+host+" 端口"+port+"失败");
					}else{
						log.info(getDesc()+"连接"+host+" 端口"+port+"成功");
						try{
							 socket.configureBlocking(false);
							 socket.register(selector, SelectionKey.OP_READ);
						}catch(Exception ex){
							log.error(ex.getMessage(),ex);
						}
						if(!loginwithnoreply()){
							disconnect();
							log.info(getDesc()+"login失败");
						}
				   }
			   }
			}
		}
		log.info(getDesc()+"onSocketError end");

		return _nRet;
	}

	//登录网关
	protected int login() {
		// Blocking variant of login that writes the request and reads the response itself with
		// receive2, so it must not run while the receive thread owns the channel. Returns the
		// gateway's result code, or -1 when sending, reading or checking the head fails.
		int _nRet=-1;
		ISMSPackage _loginPackage=createLoginPackage();

		if(_loginPackage!=null){
			ISMSHead _head=createSMSHead();
			_head.setPackageType(ISMSHead.PackageType.PT_Login);
			_loginPackage.setHead(_head);
			try {
				byte[] _pack=packSendMsg(_head,_loginPackage);

				if(send(_pack,_pack.length)){
					logDataPacket(" send login ",_pack);

					byte[] _headbytes=new byte[_head.getHeadSize()];
					log.info("start receive login headbytes");
					int _recvd=receive2(_headbytes);
					log.info("end receive login headbytes");
					if(_recvd==_head.getHeadSize()){
						logDataPacket(" recv login head",_headbytes);
						_head.parseHead(_headbytes);

						if(_head.getPackageType()==ISMSHead.PackageType.PT_LoginResp){
							// A head whose body size fails check() is rejected without reading a
							// body, leaving the result at -1.
							if((_head.getBodySize()>0)&&(!_head.check())){
								log.info(getDesc()+"login 接收包头出错"+",包体长度："+_head.getBodySize());
							}
							else if(_head.getBodySize()>0){
								byte[] _body=new byte[_head.getBodySize()];
								_recvd=receive2(_body);
								if(_recvd==_head.getBodySize()){
									logDataPacket(" receive login response body ",_body);

									IRespPackage _loginRespPackage=createLoginRespPackage();
									_loginRespPackage.setHead(_head);
									_loginRespPackage.parsePackage(_body);
									_nRet=_loginRespPackage.getResult();

									log.info(getDesc()+"login返回值为"+_nRet+" ("+_loginRespPackage.getResultDesc()+")");
								}
								else{
									log.info(getDesc()+"login 接收包头出错");
								}
							}
							else{
								 IRespPackage _loginRespPackage=createLoginRespPackage();
								_loginRespPackage.setHead(_head);
								_nRet=_loginRespPackage.getResult();
								log.info(getDesc()+"login返回值为"+_nRet+" ("+_loginRespPackage.getResultDesc()+")");
							}
						}
					}
					else
						log.info(getDesc()+"login 接收包头出错"+",接收包头返回："+_recvd);
				}
			}
			catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return _nRet;
	}

	//登录网关,不等待响应
	protected boolean loginwithnoreply() {
		// Writes the login request and returns whether every byte went out; the response is left
		// to onRead2.
		boolean _bRet=false;
		ISMSPackage _loginPackage=createLoginPackage();
			if(_loginPackage!=null){
			ISMSHead _head=createSMSHead();
			_head.setPackageType(ISMSHead.PackageType.PT_Login);
			_loginPackage.setHead(_head);
			try {
				byte[] _pack=packSendMsg(_head,_loginPackage);
				_bRet=send(_pack,_pack.length);
				logDataPacket(getDesc()+" send login ",_pack);
			}
			catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return _bRet;
	}

	/**
	 * Sends a head-only logout with a new sequence id and sets isLogouting so onRead2 closes the
	 * channel when the response arrives. An IOException closes the connection at once. Returns 0
	 * when the request was written, -1 otherwise.
	 */
	protected int logout(){
		int _nRet=-1;

		ISMSHead _head=createSMSHead();
		_head.setSeqId(getSeqId());
		_head.setPackageType(ISMSHead.PackageType.PT_Logout);
		try{
			if(send(_head.getHeadBytes(),_head.getHeadSize())){
				_nRet=0;
				this.setLogouting(true);
			}
			else{
				log.info(getDesc()+"logout 发送包头出错");
			}
		}
		catch(java.io.IOException ex){
		      disconnect();
			  log.error(ex.getMessage(), ex);
		}
        catch(Exception ex){
        	log.error(ex.getMessage(), ex);
        }
		return _nRet;
	}

	protected void logDataPacket(String description,byte[] pack){
		Util.printBytes(getDesc()+description,pack);
	}


	/**
	 * Builds the submit under the sequence id given by the send loop, so the response can be
	 * matched to the window entry. Gateway-to-gateway mode sends a forward packet; otherwise a
	 * multi-recipient submit is used only when the subclass supports it and the message has more
	 * than one phone. An IOException starts a reconnect unless quitting; false then lets the send
	 * loop mark the entry for resend.
	 */
	protected boolean SubmitSMS(ISubmitMsg submit,int seqid){
		boolean _bRet=false;
		try{
			this.setSocketBusy(true);
			ISMSHead _head=createSMSHead();
			if(this.isGW2GW()){
				_head.setPackageType(ISMSHead.PackageType.PT_Forward);
			}
			else{
				_head.setPackageType(ISMSHead.PackageType.PT_Submit);
				if(isSupportSubmitMulti()&&submit.getNumberOfPhone()>1){
					//check is support MultiSubmit and number > 1 .
					_head.setPackageType(ISMSHead.PackageType.PT_SubmitMulti);
				}

			}
			_head.setSeqId(seqid);
			ISMSPackage _smsPackage=createSubmitPackage(submit);
			byte[] _send=packSendMsg(_head,_smsPackage);
			logDataPacket("下发submit package",_send);
			_bRet=send(_send,_send.length);
		}
		catch(java.io.IOException e){
			if(!this.isQuit)
			    this.onSocketError();
		}
		catch(Exception ex){
			   log.error(ex.getMessage(), ex);
		}
		finally{
			   this.setSocketBusy(false);
		}
		return _bRet;
	}

	/***
	 * 协议是否支持群发
	 * @return 支持群发时返回true
	 */
	protected boolean isSupportSubmitMulti(){
		// Subclasses return true when their protocol has a multi-recipient submit; the default
		// keeps every message on the single submit type.
		return false;
	}

	/**
	 * Sends the MMS packet and, when it went out and an attachment size is set, streams the
	 * attachment file after it. A successfully sent attachment whose path ends in .zip is deleted
	 * afterwards. The result is false if either write fails.
	 */
	protected boolean SubmitMMS(ISubmitMsg submit,int seqid){

		boolean _bRet=false;
		try{
			this.setSocketBusy(true);
			ISMSHead _head=createSMSHead();
			_head.setPackageType(ISMSHead.PackageType.PT_SubmitMMS);
			_head.setSeqId(seqid);

			ISMSPackage _smsPackage=createMMSSubmitPackage(submit);
			byte[] _send=packSendMsg(_head,_smsPackage);

			Util.printBytes(getDesc()+"下发submit package",_send);
			_bRet=send(_send,_send.length);
			if(_bRet&&(submit instanceof IMMSSubmitMsg)){
				IMMSSubmitMsg _mmsMsg=(IMMSSubmitMsg)submit;
				if((_mmsMsg!=null)&&(_mmsMsg.getAttachsize()>0)){
					_bRet=send(_mmsMsg.getAttachPath(), _mmsMsg.getAttachsize());
					File _fl=new File(_mmsMsg.getAttachPath());
					if(_bRet&&_fl.isFile()&&
					   _mmsMsg.getAttachPath().toLowerCase().endsWith(".zip")){
							_fl.delete();
					}
				}
			}
		}
		catch(java.io.IOException e){
			this.onSocketError();
		}
		catch(java.lang.ClassCastException e){
		}
		catch(Exception ex){
			   log.error(ex.getMessage(), ex);
		}
		finally{
			   this.setSocketBusy(false);
		}

		return _bRet;
	}

	protected String getDesc() {
		return "Connection"+connId+"--"+subConnectionId;
	}

	protected int getSeqId(){
		return this.idGen.nextId();
	}

	/**
	 * Milliseconds since this object was created; the send throttle multiplies it by 100 to work
	 * in the same units as mtSpan.
	 */
	protected long getCurrentTimeMillis(){
		return System.currentTimeMillis()-createdTime;
	}

	/**
	 * Send loop. Each pass takes at most one pending permit, waiting up to a second. With a permit
	 * it throttles, then sends the first entry that is new (state 0, given a fresh sequence id) or
	 * failed with tries left (state 2, keeping its id). Without one it scans the window for
	 * failures and timeouts. Entry states are 0 new, 1 sent and 2 waiting for resend. retries and
	 * timeout are copied once at the start.
	 */
	public void onSlideWindow(){
		int _timeout=timeout;
		int _retrys=trys;
		boolean  hasWaitSend=false;
	    long _millsec=0l;
	    long _actmtSpan=mtSpan;
	    long _extra=0;
		int i=-1;
		while(!this.isQuit){
			// Long connections wait here until login succeeds; short connections skip the wait and
			// connect on demand below.
			if(!this.isShortConnnection()){
				synchronized(this){
				   if(!isConnected()){
					  try {
						  log.debug(getDesc()+"短信发送线程 因为没有连接开始等待");
						  this.wait(1000);
					  } catch (InterruptedException e) {
						  log.error(e.getMessage(), e);
					  }
				   }
			   }

				if(!isConnected()){
					continue;
				}
			}

			WND_DATA _wnddata=null;

			try {
				hasWaitSend=waitSendSemaphore.attempt(1000);
			} catch (InterruptedException e) {
				log.error(e.getMessage(), e);
			}

			// For short connections a pending permit with no link triggers a reconnect and a wait
			// of up to 10 seconds for the login notifyAll; if still not connected, the permit is
			// put back so the work is not lost. When nothing is pending and the window is empty,
			// the idle connection is logged out.
			if(this.isShortConnnection()){
				if(hasWaitSend){
					if(!this.isConnected()){
						onSocketError();

						synchronized(this){
							if(!this.isConnected()){
								  try {
									  log.info("waiting for loggin success");
									  this.wait(10000);
								  } catch (InterruptedException e) {
									  log.error(e.getMessage(), e);
								  }
							}
						}

						if(!isConnected()){
							waitSendSemaphore.release();
							continue;
						}
					}
				}
				else{
					if(wndList.size()==0){
						if(this.isConnected()){
							this.logout();
						}
						continue;
					}
				}
			}

			log.debug(getDesc()+"开始处理滑动窗口发送，hasWaitSend:"+hasWaitSend);

			try{
				if (hasWaitSend){
					if (bControlMtSpeed)
					{
						 // Both _current and _millsec count hundredths of a millisecond, and
						 // _extra carries the part of a gap too small to sleep for.
						 long _current=this.getCurrentTimeMillis()*mtSpan_UNIT;
						 long sleepTime=0;
						 log.debug("Before: _current="+_current+",_millsec="+_millsec+",_actmtSpan="+_actmtSpan);
						 long _interval=_current-_millsec;
						 if(_interval<0)
							 _interval=0;

						 // Example with _actmtSpan 3333 and _extra 0: if 1000 units (10 ms) passed
						 // since the last send, sleep is 2333/100 = 23 ms, _extra becomes 33 and
						 // _millsec advances by 1000 + 2300. A gap longer than the span resets
						 // _millsec to now without sleeping.
						 if(_interval<=(_actmtSpan+_extra)){
						      try {
						    	  sleepTime=(_actmtSpan+_extra-_interval)/mtSpan_UNIT;
						    	  _extra=(_actmtSpan+_extra-_interval)%mtSpan_UNIT;
						    	  if(sleepTime>0){
						    		  Thread.sleep(sleepTime);
						    		  log.info(getDesc()+"短信发送线程休眠(ms)："+sleepTime);
						    	  }
						      } catch (InterruptedException e) {
						    	  log.error(e.getMessage(), e);
						      }
						      _millsec+=_interval+sleepTime*mtSpan_UNIT;
						  }
						  else{
							  _millsec=_current;
						  }
						  log.debug("After: _current="+_current+",_millsec="+_millsec+",_actmtSpan="+_actmtSpan);
					}

					boolean _bNeedSleepAfterSentFail=false;
			        synchronized(wndListLock)
			        {
						// A state-2 entry whose tries are used up is skipped here; the scan in the
						// else branch reports it.
						for(i=0;i<wndList.size();i++){
							_wnddata=(WND_DATA)wndList.get(i);
							if(_wnddata!=null){
							  if(_wnddata.send==0){
								  _wnddata.seqid=getSeqId();
								  log.debug("准备发送短信"+_wnddata.submit.toString());
								  _wnddata.send=1; //设置已发送状态
								  break;
							  }else if(_wnddata.send==2){
								  if(_wnddata.trys<_retrys){ //发送时间超时且次数小于重发次数，状态改成已发送，重发
									  _wnddata.send=1;
									  break;
								  }
						     }
							}
						}

						log.debug(getDesc()+"滑动窗口的size="+wndList.size());

						// When the loop ran to the end without a break, i equals the size and
						// nothing is sent, so the permit taken for this pass is spent without a
						// send.
						if(i>=0&&i<wndList.size()){
							  boolean _succ=false;
							  if(_wnddata.type==1){
							  	_succ=this.SubmitMMS(_wnddata.submit,_wnddata.seqid);
							  }else{
								 _succ=this.SubmitSMS(_wnddata.submit,_wnddata.seqid);
							  }

							  if (_succ){
								  _wnddata.send=1; //设置已发送状态
								  _wnddata.trys++;
								  _wnddata.time=System.currentTimeMillis();
								  log.info(getDesc()+ _wnddata.submit.toString()+ "数据包发送成功");

								  // The next gap depends on what was just sent: in Package mode
								  // one mtSpan per packet, otherwise one per recipient, so a
								  // submit to 5 phones delays the next send by 5 × mtSpan.
								  if(this.getSpeedControlType() == SpeedControlTypeEnum.Package){
									  _actmtSpan=this.mtSpan;
								  }else{
									  _actmtSpan=_wnddata.submit.getNumberOfPhone()*this.mtSpan;
								  }

							  }
							 else{
								// A failed write marks the entry for resend and gives back a
								// pending permit so a later pass picks it up; the 5-second pause
								// is taken after wndListLock is released.
								_wnddata.send=2; //设置发送失败状态，等待重发
								_wnddata.trys++;
								_wnddata.time=System.currentTimeMillis();
								this.waitSendSemaphore.release();
								log.info(getDesc()+_wnddata.submit.toString()+"数据包发送失败");
								_bNeedSleepAfterSentFail=true;
							 }
						}
			        }

					if(_bNeedSleepAfterSentFail){
						Thread.sleep(5000);
						log.info(getDesc()+"发送失败sleep5秒");
					}

					log.debug(getDesc()+"滑动窗口的size="+wndList.size());
				}
				else{
			        // Without pending work the window is scanned. An entry that failed with all
			        // tries used is ended with result -101. A sent entry older than the timeout is
			        // ended with -1 once tries are used up; otherwise it becomes state 2 and a
			        // permit is released so it is resent. With trys 3 and timeout 60000, an
			        // unanswered entry is sent three times about a minute apart before -1.
			        synchronized(wndListLock){
						 for(i=0;i<wndList.size();i++){
							_wnddata=(WND_DATA)wndList.get(i);
							if((_wnddata.send==2)&&(_wnddata.trys>=_retrys)){
								log.info(getDesc()+"短信 "+_wnddata.submit.toString()+"发送次数超过"+_retrys+"次数,result="+-101);
								this.onSubmitError(_wnddata,i,-101);
							}
							else if((_wnddata.send==1)&&
								 (System.currentTimeMillis()-_wnddata.time>=_timeout)){

								if(_wnddata.trys>=_retrys){
									log.info(getDesc()+"短信 "+_wnddata.submit.toString()+"发送超时，已经发送"+_wnddata.trys+"次,result=-1");
									this.onSubmitError(_wnddata, i, -1);
								}
								else{
									log.info(getDesc()+"短信 发送第"+_wnddata.trys+"次超时");
									_wnddata.send=2;
									this.waitSendSemaphore.release();
									this.willActiveTest=true;

									// On a short connection a timeout also drops the connected
									// flag, so the next pending permit reconnects before sending.
									if(this.isShortConnnection()){
										this.setConnected(false);
									}
								}
							}
						}
			        }
				}
			 }catch(Exception ex){
				log.error(ex.getMessage(), ex);
			 }

			 log.debug(getDesc()+"滑动窗口的size="+wndList.size());
		}
	}


	//////////////////////////////////////////
	// 发送包Reserve
	//////////////////////////////////////////
	public boolean queryReport(String inMsgs){

		// Sends a report query only while connected and only when the subclass builds a query
		// package; otherwise returns false. No response is waited for here; a query response is
		// only logged by onRead2.
		boolean _bRet=false;
		if (this.isConnected()){
			ISMSPackage _smsPackage=createQueryReportPackage(inMsgs);
			if(_smsPackage!=null){
			    ISMSHead _head=createSMSHead();
				_head.setPackageType(ISMSHead.PackageType.PT_Query);
				_head.setSeqId(this.getSeqId());
				byte[] _send=packSendMsg(_head,_smsPackage);
				this.logDataPacket(" query report package",_send);
				try{
					_bRet=send(_send,_send.length);
				}catch(java.io.IOException e){
					this.onSocketError();
				}catch(Exception ex){
					log.error(ex.getMessage(), ex);
				}
			}
		}

		return _bRet;
	}

	/**
	 * Sends a caller-built head and body with a new sequence id, then blocks the calling thread
	 * for up to 60 seconds until reserveResp receives a packet with that id. Returns the
	 * ReserveObject holding the response head and body, or null when not connected, either write
	 * failed or no response came in time.
	 */
	public ReserveObject submitReservePack(ISMSHead inHead,byte[] inBodyBytes){

		ReserveObject _obj=null;
		boolean _bRet=false;
		if (this.isConnected()){
			inHead.setSeqId(this.getSeqId());
			byte[] _headBytes=inHead.getHeadBytes();
			try{
				_bRet=send(_headBytes,_headBytes.length);
				this.logDataPacket(" submit reserve package head",_headBytes);

			   if (_bRet){
			       _bRet=send(inBodyBytes,inBodyBytes.length);
				   this.logDataPacket(" submit reserve package body",inBodyBytes);
			    }
			}catch(java.io.IOException e){
				this.onSocketError();
				_bRet=false;
			}catch(Exception ex){
				log.error(ex.getMessage(), ex);
			}

			if(_bRet){//当有发送消息,锁定发送线程,并等待返回,或达到超时时间
				ReserveObject _object=new ReserveObject();
				_object.setHead(inHead);
				reserveMap.put(new Integer(inHead.getSeqId()),_object);

				synchronized(_object){
					try{
						_object.wait(60*1000);
						_obj=(ReserveObject)reserveMap.remove(new Integer(inHead.getSeqId()));
						if(_obj.getRespHead()==null) //超时没有响应
							_obj=null;

					}catch(Exception ex){

						log.error(ex.getMessage(), ex);
					}
				}
			 }

		}

		return _obj;
	}


	//对reserve响应的处理,找到对应的reserveObject
	public boolean reserveResp(ISMSHead inHead,byte[] inBodyPack){

		// Called from onRead2 for packet types it does not handle itself: fills in the waiting
		// ReserveObject and wakes its caller. Returns false when no caller is waiting for this
		// sequence id.
		boolean _bRet=false;
		ReserveObject _obj=(ReserveObject)reserveMap.get(new Integer(inHead.getSeqId()));
		if (_obj!=null){
			_obj.setRespHead(inHead);
			_obj.setRespBodyBytes(inBodyPack);
			synchronized(_obj){
				 _obj.notify();
				 _bRet=true;
			}
		}
		return _bRet;
	}

	public boolean isConnected() {
		synchronized(this.objConnected){
			return connected;
		}
	}

	public void setConnected(boolean connected) {
		synchronized(this.objConnected){
			this.connected = connected;
		}
	}

	/**
	 * A short connection is busy only when the window is full. A long connection is busy when it
	 * is connected and either the window is full or the gateway asked for a resend within the last
	 * minute; while disconnected it reports not busy.
	 */
	public boolean isBusy(){
		if(this.isShortConnnection()){
			return (this.getFreespace()==0);
		}
		else{
			return (this.isConnected())&&(this.getFreespace()==0||this.isWaitingGWFree());
		}
	}

	public int getFreespace(){
		return (int)this.wndSemaphore.permits();
	}


	//彩信相关
	public String getAttachFolder() {
		return attachFolder;
	}

	public void setAttachFolder(String attachFolder) {
		this.attachFolder = attachFolder;
	}

	public void setMmsCallback(MMSCallback mmsCallback) {
		this.mmsCallback = mmsCallback;
	}

	public boolean isShortConnnection() {
		   synchronized(this.objShortConnnection){
				return bShortConnnection;
			}
	}

	public void setShortConnnection(boolean shortConnnection) {
		synchronized(this.objShortConnnection){
		    bShortConnnection = shortConnnection;
		}
	}

	public boolean isSocketBusy() {
		synchronized(this.objSocketBusy){
			return socketBusy;
		}
	}

	public void setSocketBusy(boolean socketBusy) {
		synchronized(this.objSocketBusy){
			this.socketBusy = socketBusy;
		}
	}

	public boolean isActiveTesting() {
		synchronized(this.objActiveTesting){
		    return activeTesting;
		}
	}

	public void setActiveTesting(boolean activeTesting) {
		synchronized(this.objActiveTesting){
		    this.activeTesting = activeTesting;
		}
	}

	public void addResendResultCode(int errorcode){
		this.resendResultSet.add(errorcode);
	}

	public boolean isResendResultCode(int errcode) {
		boolean _bRet=false;
		if(this.resendResultSet.contains(errcode))
			_bRet=true;
		return _bRet;
	}

	/**
	 * The busy mark lapses by itself: it counts only within 60 seconds of the last
	 * setWaitingGWFree(true), even if never cleared.
	 */
	public boolean isWaitingGWFree() {
		synchronized(this.objWaitingGWFree){
			return ((this.bWaitingGWFree)&&((System.currentTimeMillis()-this.resetWndTime) < 60*1000l));
		}
	}

	public void setWaitingGWFree(boolean waitingGWFree) {
		synchronized(this.objWaitingGWFree){
			this.bWaitingGWFree = waitingGWFree;
			if(waitingGWFree)
				this.resetWndTime=System.currentTimeMillis();
		}

	}

	public boolean isLogouting() {
		return isLogouting;
	}

	public void setLogouting(boolean isLogouting) {
		this.isLogouting = isLogouting;
	}

	// ------------------------------------
	// 处理MO组场合短信收集和拼装
	// -------------------------------------
	protected void addMoToLongSMSMap(IDeliverMsg inMsg){
		// Groups parts by sender and part count. When the group reaches the announced count, the
		// parts are merged in index order, the group is dropped and the merged message delivered;
		// incomplete groups wait for the timer scan. Example: parts 2, 1 and 3 of a 3-part message
		// arrive in any order and are delivered once, after the third.
		synchronized(this.longMoSMSList){ //定时扫描也在改动这个列表
		FromAndSMSCount _info=getLongSmsArray(inMsg);
		if(_info==null){
			_info=new FromAndSMSCount(inMsg.getFrom(),inMsg.getCountOfSms());
			this.longMoSMSList.add(_info);
		}
		_info.getSmsArray().add(inMsg);
		log.info(getDesc()+"将来自"+inMsg.getFrom()+"短信"+inMsg.getIdxOfSms()+"/"+inMsg.getCountOfSms()+"放入对队列："+_info.getSmsArray());
		if (_info.getSmsArray().size()==inMsg.getCountOfSms()){
		  IDeliverMsg _mergedMsg=mergeMo(_info.getSmsArray(),inMsg.getCountOfSms());
		  if(this.longMoSMSList.remove(_info)){
			  log.info(getDesc()+"成功remove了"+_info);
		  }
		  if (_mergedMsg!=null){
		    this.msgCallback.onDeliverSMS(_mergedMsg);
		  }
		 }
		}
	}

	//查找对应于的from和length的info的数据
	protected FromAndSMSCount getLongSmsArray(IDeliverMsg inMsg){
		// Returns the first group with the same sender and part count that does not yet hold this
		// part's index, or null. A repeated index therefore starts a new group instead of
		// overwriting the earlier part.
		FromAndSMSCount _retInfo=null;
		FromAndSMSCount _fromandcount=null;

		Iterator _it= this.longMoSMSList.iterator();
		while(_it.hasNext()){
			  _fromandcount=(FromAndSMSCount)_it.next();
			  if ((_fromandcount.getFrom().equals(inMsg.getFrom()))
				 &&(_fromandcount.getSmscount()==inMsg.getCountOfSms())){
				/* 判断是否已经在列表中 */
				Iterator _it2=_fromandcount.getSmsArray().iterator();
				boolean _bHad=false;
				while(_it2.hasNext()){
					  IDeliverMsg _tmpMsg=(IDeliverMsg)_it2.next();
					  if(_tmpMsg.getIdxOfSms()==inMsg.getIdxOfSms()){
						  _bHad=true;
						  break;
					  }
				 }

				 if(!_bHad){
				     _retInfo=_fromandcount;
				     break;
				 }

			  }// if
		}//while
		return _retInfo;
	}

	//处理短信merge
	protected IDeliverMsg mergeMo(List inList,int inSmscount){
		// Walks indexes 1 to inSmscount and merges each part found into the first part found, so
		// the returned object is one of the input messages. Missing indexes are skipped; null
		// comes back when no part was found. The list is emptied afterwards.
		IDeliverMsg _mergedMsg=null;

		for(int i=1;i<=inSmscount;i++){
			IDeliverMsg _foundMsg=null;
			for(int j=0;j<inList.size();j++){
				IDeliverMsg _msg=(IDeliverMsg)inList.get(j);
				if((_msg!=null)&&(_msg.getIdxOfSms()==i)){
					_foundMsg=_msg;
					break;
				}
			}

			if(_foundMsg!=null){
				if (_mergedMsg==null)
					_mergedMsg=_foundMsg;
				else{
					_mergedMsg.merge(_foundMsg);
				}
			}
		} // for

		inList.clear();
		return _mergedMsg;
	}

	// 处理长短信,如果没有成功接收全,处理
	private void scanLongSmsList() {
		// Runs from the timer every 30 seconds. Groups whose add time is more than 5 minutes old
		// are removed and whatever parts they hold are merged and delivered, so an incomplete long
		// message arrives with gaps instead of never.
		synchronized(this.longMoSMSList){

		FromAndSMSCount _fromandcount=null;
		Iterator _it= this.longMoSMSList.iterator();

		while(_it.hasNext()){
			_fromandcount=(FromAndSMSCount)_it.next();
			long now=System.currentTimeMillis();

			//超过5分钟没有收到全部短信,则做处理
			if(now-_fromandcount.getAddTimeMillis()>5*60*1000){
				_it.remove();
				log.info(getDesc()+"对五分钟之内没有完全收全的长短信进行处理");
				IDeliverMsg _mergedMsg=mergeMo(_fromandcount.getSmsArray(),_fromandcount.getSmscount());
				if(_mergedMsg!=null){
					this.msgCallback.onDeliverSMS(_mergedMsg);
				}
			}
		}
		}
	}

	/**
	 * True when onRead2 parsed a complete packet within the last 30 seconds.
	 */
	private boolean hasDataFlowOnSocket(){
		return (System.currentTimeMillis()-this.lastdataFlowTime<30000);
	}

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	/**
	 * Timer-driven recovery. When a reconnect has been pending for 30 seconds or more, the retry
	 * count rises: above 5 a warning is raised and the whole connection restarted; otherwise the
	 * flag is cleared and onSocketError tries again. Example: the sixth stalled attempt triggers
	 * the restart. A link that is neither connected nor reconnecting is reconnected; a connection
	 * that failed to start is restarted.
	 */
	private void relogin(){
		log.info(getDesc()+" relogin start");
		try{
			if(this.isReconnecting()&&(System.currentTimeMillis()-this.reconnectingTime>=30000)){
				retrys++;
				if(retrys>5){
					warn(new WarnMessage(TriggerType.TRIGGER_CHANNEL_ERROR,
							WarnLevel.WARNING,
							"CommmonSMS::relogin",
							getDesc()+"已经重新连接了"+retrys+"次"));
					retrys=0;
					log.info(getDesc()+" executing restarting");
					this.setReconnecting(false);
					stopSMSInternal();
					startSMSInternal();
				 }
				 else
					{
					  this.setReconnecting(false);
					  onSocketError();
					}
			}
			else if((!this.isReconnecting())&&(!isConnected())){
				onSocketError();
			}

			if ( !isStarted() ) {
				log.info(getDesc()+" executing restarting");
				stopSMSInternal();
				startSMSInternal();
			}
		}
		catch(Exception ex){
			log.error(ex);
		}
		finally{
			log.info(getDesc()+" relogin end");
		}
	}

	/**
	 * Runs on the Timer thread, so its scan and reconnect work runs alongside the worker threads.
	 */
	private class ScanLongSMSTask extends TimerTask{

		public void run() {
			log.info(getDesc()+"开始定时任务");
			scanLongSmsList();
			relogin();
			log.info(getDesc()+"结束定时任务");
		}

	}

	protected boolean isPhsicalConnected() {
		return phsicalConnected;
	}

	protected void setPhsicalConnected(boolean phsicalConnected) {
		this.phsicalConnected = phsicalConnected;
	}

	public boolean isReconnecting() {
		return reconnecting;
	}

	public void setReconnecting(boolean reconnecting) {
		this.reconnecting = reconnecting;
	}

	/**
	 * Snapshot of connection state as strings for monitoring; wndSemaphore shows free slots and
	 * wndsize the entries in the window.
	 */
	public HashMap monitor(){

		HashMap _retMap=new HashMap();
		_retMap.put("activeTesting", ""+this.isActiveTesting());
		_retMap.put("activeTestTime", ""+this.activeTestTime);
		_retMap.put("bShortConnnection", ""+this.bShortConnnection);
		_retMap.put("connected",""+this.connected);
		_retMap.put("reconnecting",""+this.reconnecting);
		_retMap.put("reconnectingTime",""+this.reconnectingTime);
		_retMap.put("phsicalConnected",""+this.phsicalConnected);
		_retMap.put("wndSemaphore",""+this.wndSemaphore.permits());
		_retMap.put("wndsize",""+this.wndList.size());
		_retMap.put("waitSendSemaphore",""+this.waitSendSemaphore.permits());
		_retMap.put("isLogouting",""+this.isLogouting);
		_retMap.put("isQuit",""+this.isQuit);
		_retMap.put("socket",""+this.socket);
        return _retMap;
	}

	public boolean isGW2GW() {
		return isGW2GW;
	}

	public void setGW2GW(boolean isGW2GW) {
		this.isGW2GW = isGW2GW;
	}

	public SpeedControlTypeEnum getSpeedControlType() {
		return speedControlType;
	}

	public void setSpeedControlType(SpeedControlTypeEnum speedControlType) {
		this.speedControlType = speedControlType;
	}
	
	public boolean isMoAssemble() {
		return isMoAssemble;
	}

	public void setMoAssemble(boolean isMoAssemble) {
		this.isMoAssemble = isMoAssemble;
	}
}
