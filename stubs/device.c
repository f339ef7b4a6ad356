/*
 * Stand-in for the device: NOT its firmware. On the board, the Java VM implements the library's
 * native methods; on a host, this JVM agent library plays that part so the library runs:
 *   java -agentpath:target/libdevice.so -cp target/classes ...
 * HotSpot looks natives up in agent libraries, so no loading code is needed.
 * Settings (environment): DEVICE_UART0..3, DEVICE_RESOURCES, DEVICE_LON_PORT and DEVICE_LON_PEERS
 * (see README.md).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <termios.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
	return JNI_OK;
}

/* ---- helpers ---- */

static void throwNew(JNIEnv *env, const char *cls, const char *msg)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

static void throwIO(JNIEnv *env, const char *msg)
{
	throwNew(env, "java/io/IOException", msg);
}

static jint intField(JNIEnv *env, jobject obj, const char *name)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
	return (*env)->GetIntField(env, obj, id);
}

static void setIntField(JNIEnv *env, jobject obj, const char *name, jint value)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
	(*env)->SetIntField(env, obj, id, value);
}

/* read len bytes; returns how many were read before the end, -1 on an error */
static ssize_t readFully(int fd, unsigned char *buf, size_t len)
{
	size_t done = 0;
	while (done < len) {
		ssize_t n = read(fd, buf + done, len - done);
		if (n < 0 && errno == EINTR)
			continue;
		if (n < 0)
			return -1;
		if (n == 0)
			break;
		done += n;
	}
	return done;
}

static int writeFully(int fd, const unsigned char *buf, size_t len)
{
	while (len > 0) {
		ssize_t n = write(fd, buf, len);
		if (n < 0 && errno == EINTR)
			continue;
		if (n < 0)
			return -1;
		buf += n;
		len -= n;
	}
	return 0;
}

/* ---- velsato.io.Console ---- */

JNIEXPORT void JNICALL Java_velsato_io_Console_println(JNIEnv *env, jobject self, jstring str)
{
	if (str == NULL) {
		throwNew(env, "java/lang/NullPointerException", "str must not be null");
		return;
	}
	const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
	writeFully(1, (const unsigned char *)chars, strlen(chars));
	writeFully(1, (const unsigned char *)"\n", 1);
	(*env)->ReleaseStringUTFChars(env, str, chars);
}

/* ---- velsato.io.Buzzer: a host has no buzzer, the frequency is only kept ---- */

static int buzzerFrequency;

JNIEXPORT void JNICALL Java_velsato_io_Buzzer_on(JNIEnv *env, jobject self, jint frequency)
{
	buzzerFrequency = frequency;
}

JNIEXPORT void JNICALL Java_velsato_io_Buzzer_off(JNIEnv *env, jobject self)
{
	buzzerFrequency = 0;
}

/* ---- velsato.io.Resource: a file in DEVICE_RESOURCES (the current folder when unset) ---- */

JNIEXPORT void JNICALL Java_velsato_io_Resource_open(JNIEnv *env, jobject self, jstring name)
{
	const char *dir = getenv("DEVICE_RESOURCES");
	const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
	char *path = malloc((dir ? strlen(dir) : 1) + strlen(chars) + 2);
	sprintf(path, "%s/%s", dir ? dir : ".", chars);
	int fd = open(path, O_RDONLY);
	if (fd < 0)
		throwIO(env, strerror(errno));
	else
		setIntField(env, self, "m_handle", fd);
	free(path);
	(*env)->ReleaseStringUTFChars(env, name, chars);
}

JNIEXPORT jint JNICALL Java_velsato_io_Resource_read__(JNIEnv *env, jobject self)
{
	unsigned char c;
	ssize_t n = readFully(intField(env, self, "m_handle"), &c, 1);
	if (n != 1) {
		throwIO(env, n < 0 ? strerror(errno) : "end of resource");
		return -1;
	}
	return c;
}

JNIEXPORT void JNICALL Java_velsato_io_Resource_read___3B(JNIEnv *env, jobject self, jbyteArray b)
{
	jsize len = (*env)->GetArrayLength(env, b);
	unsigned char *buf = malloc(len + 1);
	ssize_t n = readFully(intField(env, self, "m_handle"), buf, len);
	if (n != len)
		throwIO(env, n < 0 ? strerror(errno) : "end of resource");
	else
		(*env)->SetByteArrayRegion(env, b, 0, len, (jbyte *)buf);
	free(buf);
}

JNIEXPORT void JNICALL Java_velsato_io_Resource_seek(JNIEnv *env, jobject self, jint offset, jboolean absolute)
{
	if (lseek(intField(env, self, "m_handle"), offset, absolute ? SEEK_SET : SEEK_CUR) < 0)
		throwIO(env, strerror(errno));
}

/* ---- velsato.lang.ThrowableExt ---- */

JNIEXPORT jstring JNICALL Java_velsato_lang_ThrowableExt_getClassName(JNIEnv *env, jclass cls, jobject t)
{
	jclass classClass = (*env)->FindClass(env, "java/lang/Class");
	jmethodID getName = (*env)->GetMethodID(env, classClass, "getName", "()Ljava/lang/String;");
	return (jstring)(*env)->CallObjectMethod(env, (*env)->GetObjectClass(env, t), getName);
}

/* a desktop JVM records no method offsets */
JNIEXPORT jintArray JNICALL Java_velsato_lang_ThrowableExt_getOffsets(JNIEnv *env, jclass cls, jobject t)
{
	return NULL;
}

/* ---- velsato.comm.UART: port n is the host file in DEVICE_UARTn ---- */

#define PARAMS_ECHO 0x80

struct uart {
	int rfd, wfd;        /* the host file; stdin and stdout for port 0 with no setting */
	jobject owner;       /* the UART that has the port open */
	int baud, params, guard;                 /* in effect */
	int nextBaud, nextParams, nextGuard;     /* taking effect on flush */
};

static struct uart uarts[4];

static struct uart *uartOf(JNIEnv *env, jobject self)
{
	return &uarts[intField(env, self, "m_port") & 3];
}

/* stores errno in m_errorCode and throws an IOException with its text */
static void uartFail(JNIEnv *env, jobject self)
{
	int error = errno;
	setIntField(env, self, "m_errorCode", error);
	throwIO(env, strerror(error));
}

/* a UART passes bytes unchanged: a tty is used raw (no output processing, echo or line buffering) */
static int makeRaw(int fd)
{
	struct termios t;
	if (tcgetattr(fd, &t) < 0)
		return -1;
	cfmakeraw(&t);
	return tcsetattr(fd, TCSANOW, &t);
}

JNIEXPORT void JNICALL Java_velsato_comm_UART_initUart(JNIEnv *env, jobject self)
{
	int port = intField(env, self, "m_port");
	struct uart *u = &uarts[port];
	char name[16];
	sprintf(name, "DEVICE_UART%d", port);
	const char *path = getenv(name);
	if (path != NULL) {
		int fd = open(path, O_RDWR | O_NOCTTY);
		if (fd < 0 || (isatty(fd) && makeRaw(fd) < 0)) {
			uartFail(env, self);
			if (fd >= 0)
				close(fd);
			return;
		}
		u->rfd = u->wfd = fd;
	} else if (port == 0) {
		u->rfd = 0;
		u->wfd = 1;
	} else {
		char msg[48];
		sprintf(msg, "%s is not set", name);
		throwIO(env, msg);
		return;
	}
	u->owner = (*env)->NewGlobalRef(env, self);
	u->baud = u->nextBaud = 9600;
	u->params = u->nextParams = 0;
	u->guard = u->nextGuard = 0;
}

/* with PARAMS_ECHO in effect, bytes read are written back */
static int echo(struct uart *u, const unsigned char *buf, size_t len)
{
	return (u->params & PARAMS_ECHO) ? writeFully(u->wfd, buf, len) : 0;
}

JNIEXPORT jint JNICALL Java_velsato_comm_UART_available(JNIEnv *env, jobject self)
{
	int n;
	if (ioctl(uartOf(env, self)->rfd, FIONREAD, &n) < 0) {
		uartFail(env, self);
		return 0;
	}
	return n;
}

JNIEXPORT jint JNICALL Java_velsato_comm_UART_read__(JNIEnv *env, jobject self)
{
	struct uart *u = uartOf(env, self);
	unsigned char c;
	ssize_t n = readFully(u->rfd, &c, 1);
	if (n < 0 || echo(u, &c, n) < 0) {
		uartFail(env, self);
		return -1;
	}
	return n == 0 ? -1 : c;
}

/* whether off and len lie in the array; else throws IndexOutOfBoundsException */
static int inBounds(JNIEnv *env, jbyteArray array, jint off, jint len)
{
	if (off >= 0 && len >= 0 && off + len <= (*env)->GetArrayLength(env, array))
		return 1;
	throwNew(env, "java/lang/IndexOutOfBoundsException", "off and len must lie in the buffer");
	return 0;
}

JNIEXPORT jint JNICALL Java_velsato_comm_UART_read___3BII(JNIEnv *env, jobject self, jbyteArray buf, jint off, jint len)
{
	struct uart *u = uartOf(env, self);
	if (!inBounds(env, buf, off, len))
		return -1;
	if (len == 0)
		return 0;
	unsigned char *tmp = malloc(len);
	ssize_t n;
	do
		n = read(u->rfd, tmp, len);
	while (n < 0 && errno == EINTR);
	if (n < 0 || echo(u, tmp, n) < 0)
		uartFail(env, self);
	else
		(*env)->SetByteArrayRegion(env, buf, off, n, (jbyte *)tmp);
	free(tmp);
	return n > 0 ? n : -1;
}

JNIEXPORT jint JNICALL Java_velsato_comm_UART_skip(JNIEnv *env, jobject self, jint n)
{
	struct uart *u = uartOf(env, self);
	int avail;
	if (ioctl(u->rfd, FIONREAD, &avail) < 0) {
		uartFail(env, self);
		return 0;
	}
	if (n > avail)
		n = avail;
	if (n <= 0)
		return 0;
	unsigned char *tmp = malloc(n);
	ssize_t done = readFully(u->rfd, tmp, n);
	free(tmp);
	if (done < 0) {
		uartFail(env, self);
		return 0;
	}
	return done;
}

JNIEXPORT void JNICALL Java_velsato_comm_UART_write__I(JNIEnv *env, jobject self, jint b)
{
	unsigned char c = (unsigned char)b;
	if (writeFully(uartOf(env, self)->wfd, &c, 1) < 0)
		uartFail(env, self);
}

JNIEXPORT void JNICALL Java_velsato_comm_UART_write___3BII(JNIEnv *env, jobject self, jbyteArray b, jint off, jint len)
{
	if (!inBounds(env, b, off, len))
		return;
	unsigned char *tmp = malloc(len + 1);
	(*env)->GetByteArrayRegion(env, b, off, len, (jbyte *)tmp);
	if (writeFully(uartOf(env, self)->wfd, tmp, len) < 0)
		uartFail(env, self);
	free(tmp);
}

JNIEXPORT void JNICALL Java_velsato_comm_UART_setBaudrate(JNIEnv *env, jobject self, jint baudrate)
{
	uartOf(env, self)->nextBaud = baudrate;
}

JNIEXPORT jint JNICALL Java_velsato_comm_UART_getBaudrate(JNIEnv *env, jobject self)
{
	return uartOf(env, self)->baud;
}

JNIEXPORT void JNICALL Java_velsato_comm_UART_setParams(JNIEnv *env, jobject self, jint params)
{
	uartOf(env, self)->nextParams = params;
}

JNIEXPORT jint JNICALL Java_velsato_comm_UART_getParams(JNIEnv *env, jobject self)
{
	return uartOf(env, self)->params;
}

JNIEXPORT void JNICALL Java_velsato_comm_UART_setCharacterGuardTime(JNIEnv *env, jobject self, jint guardTime)
{
	uartOf(env, self)->nextGuard = guardTime;
}

static speed_t speedOf(int baud)
{
	static const struct { int baud; speed_t speed; } speeds[] = {
		{ 300, B300 }, { 600, B600 }, { 1200, B1200 }, { 2400, B2400 }, { 4800, B4800 },
		{ 9600, B9600 }, { 19200, B19200 }, { 38400, B38400 }, { 57600, B57600 },
		{ 115200, B115200 }, { 230400, B230400 }, { 460800, B460800 }, { 921600, B921600 },
	};
	for (size_t i = 0; i < sizeof(speeds) / sizeof(speeds[0]); i++)
		if (speeds[i].baud == baud)
			return speeds[i].speed;
	return B0;
}

/* applies baud rate, parity, bits per character and flow control to a tty */
static int applyTermios(int fd, int baud, int params)
{
	static const tcflag_t sizes[] = { CS8, CS7, CS6, CS5 };
	struct termios t;
	speed_t speed = speedOf(baud);
	if (speed == B0) {
		errno = EINVAL;
		return -1;
	}
	if (tcgetattr(fd, &t) < 0 || cfsetispeed(&t, speed) < 0 || cfsetospeed(&t, speed) < 0)
		return -1;
	t.c_cflag &= ~(PARENB | PARODD | CSIZE | CRTSCTS);
	if ((params & 0x7) == 0x1)
		t.c_cflag |= PARENB | PARODD;
	else if ((params & 0x7) == 0x2)
		t.c_cflag |= PARENB;
	t.c_cflag |= sizes[(params & 0x18) >> 3];
	if (params & 0x20)
		t.c_cflag |= CRTSCTS;
	t.c_iflag &= ~(IXON | IXOFF);
	if (params & 0x40)
		t.c_iflag |= IXON | IXOFF;
	if (tcsetattr(fd, TCSANOW, &t) < 0)
		return -1;
	return tcdrain(fd);
}

JNIEXPORT void JNICALL Java_velsato_comm_UART_flush(JNIEnv *env, jobject self)
{
	struct uart *u = uartOf(env, self);
	if (isatty(u->wfd) && applyTermios(u->wfd, u->nextBaud, u->nextParams) < 0) {
		uartFail(env, self);
		return;
	}
	u->baud = u->nextBaud;
	u->params = u->nextParams;
	u->guard = u->nextGuard;
}

/* closes the port once: close() calls it, and the JVM's finalizer may call it again */
JNIEXPORT void JNICALL Java_velsato_comm_UART_finalize(JNIEnv *env, jobject self)
{
	int port = intField(env, self, "m_port");
	struct uart *u = &uarts[port];
	if (u->owner == NULL || !(*env)->IsSameObject(env, u->owner, self))
		return;
	if (u->rfd > 2)
		close(u->rfd);
	u->rfd = u->wfd = -1;
	(*env)->DeleteGlobalRef(env, u->owner);
	u->owner = NULL;
	jclass cls = (*env)->FindClass(env, "velsato/comm/UART");
	jfieldID openports = (*env)->GetStaticFieldID(env, cls, "m_openports", "I");
	(*env)->SetStaticIntField(env, cls, openports, (*env)->GetStaticIntField(env, cls, openports) & ~(1 << port));
}

/* ---- velsato.comm.eia709: the node's tables, and a channel of UDP sockets on 127.0.0.1 ---- */

#define ADDRESS_TYPE_0 0x00
#define ADDRESS_TYPE_1 0x10
#define ADDRESS_TYPE_2A 0x20
#define MASK_MOD_DIR 2048
#define MOD_DIR_INCOMING 2048
#define VALUE_CHANGED 2
#define UPDATED_REMOTELY 4
#define TYPE_SNVT_TEMP 39
#define TYPE_SNVT_COLOR 70
#define TYPE_SNVT_FREQ_F 75
#define TYPE_SNVT_FREQ_HZ 76
#define TYPE_SNVT_SWITCH 95

enum { FRAME_UPDATE = 1, FRAME_POLL, FRAME_POLL_ANSWER };

/*
 * A frame: kind, domain length, domain (6 bytes), the sender's subnet and node, the destination's
 * address type, subnet, node and group, the selector (2 bytes, big endian), then the value.
 */
#define FRAME_HEADER 16
#define FRAME_MAX 65507

struct address {
	int type, subnet, node, group;
};

struct variable {
	jobject object;
	char *identifier, *description;
	int dataType, selector, modifier, addressId;
	unsigned char *value;
	int length;
};

static pthread_mutex_t nodeLock = PTHREAD_MUTEX_INITIALIZER;

static struct {
	unsigned char neuronId[6], domain[6], programName[8];
	int domainLength, subnet, node, online;
	int groupSize[256], groupMember[256];    /* a size of 0: no member of that group */
	int sock;                                /* -1: no channel */
	int peers[64], peerCount;
} node = { .sock = -1 };

static struct address *addresses;
static int addressCount;
static struct variable *variables;
static int variableCount;

static void throwIllegalState(JNIEnv *env, const char *msg)
{
	throwNew(env, "java/lang/IllegalStateException", msg);
}

static char *newUTF(JNIEnv *env, jstring str)
{
	if (str == NULL)
		return NULL;
	const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, str, chars);
	return copy;
}

static jbyteArray newBytes(JNIEnv *env, const unsigned char *bytes, int length)
{
	jbyteArray array = (*env)->NewByteArray(env, length);
	(*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *)bytes);
	return array;
}

/* opens the channel: DEVICE_LON_PORT is this node's port, DEVICE_LON_PEERS the ports frames go to */
static int openChannel(void)
{
	const char *port = getenv("DEVICE_LON_PORT");
	const char *peers = getenv("DEVICE_LON_PEERS");
	if (port == NULL)
		return 0;
	struct sockaddr_in self = { .sin_family = AF_INET, .sin_port = htons(atoi(port)) };
	self.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	node.sock = socket(AF_INET, SOCK_DGRAM, 0);
	if (node.sock < 0 || bind(node.sock, (struct sockaddr *)&self, sizeof(self)) < 0) {
		if (node.sock >= 0)
			close(node.sock);
		node.sock = -1;
		return -1;
	}
	const char *p = peers;
	while (p != NULL && *p != '\0' && node.peerCount < 64) {
		node.peers[node.peerCount++] = atoi(p);
		p = strchr(p, ',');
		if (p != NULL)
			p++;
	}
	return 0;
}

/* sends a frame to every peer (nodeLock held); without a channel it goes nowhere */
static int sendFrame(int kind, const struct address *to, int selector, const unsigned char *value, int length)
{
	static unsigned char frame[FRAME_MAX];
	if (node.sock < 0)
		return 0;
	if (FRAME_HEADER + length > FRAME_MAX) {
		errno = EMSGSIZE;
		return -1;
	}
	frame[0] = kind;
	frame[1] = node.domainLength;
	memcpy(frame + 2, node.domain, 6);
	frame[8] = node.subnet;
	frame[9] = node.node;
	frame[10] = to->type;
	frame[11] = to->subnet;
	frame[12] = to->node;
	frame[13] = to->group;
	frame[14] = selector >> 8;
	frame[15] = selector;
	if (length > 0)
		memcpy(frame + FRAME_HEADER, value, length);
	for (int i = 0; i < node.peerCount; i++) {
		struct sockaddr_in peer = { .sin_family = AF_INET, .sin_port = htons(node.peers[i]) };
		peer.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
		if (sendto(node.sock, frame, FRAME_HEADER + length, 0, (struct sockaddr *)&peer, sizeof(peer)) < 0)
			return -1;
	}
	return 0;
}

/* the channel is shared: a node keeps only the frames addressed to it */
static int isForThisNode(const unsigned char *frame)
{
	if (frame[1] != node.domainLength || memcmp(frame + 2, node.domain, node.domainLength) != 0)
		return 0;
	switch (frame[10]) {
	case ADDRESS_TYPE_0:
		return frame[11] == node.subnet || frame[11] == 0;
	case ADDRESS_TYPE_1:
		return node.groupSize[frame[13]] > 0;
	case ADDRESS_TYPE_2A:
		return frame[11] == node.subnet && frame[12] == node.node;
	}
	return 0;
}

static struct variable *findVariable(int selector, int direction)
{
	for (int i = 0; i < variableCount; i++)
		if (variables[i].selector == selector && (variables[i].modifier & MASK_MOD_DIR) == direction)
			return &variables[i];
	return NULL;
}

/* Eia709Node */

JNIEXPORT void JNICALL Java_velsato_comm_eia709_Eia709Node_createNode(JNIEnv *env, jobject self, jbyteArray neuronId)
{
	pthread_mutex_lock(&nodeLock);
	(*env)->GetByteArrayRegion(env, neuronId, 0, 6, (jbyte *)node.neuronId);
	if (openChannel() < 0)
		throwIllegalState(env, strerror(errno));
	pthread_mutex_unlock(&nodeLock);
}

JNIEXPORT jbyteArray JNICALL Java_velsato_comm_eia709_Eia709Node_getNeuronId(JNIEnv *env, jobject self)
{
	return newBytes(env, node.neuronId, 6);
}

JNIEXPORT void JNICALL Java_velsato_comm_eia709_Eia709Node_setNodeAddressImpl(JNIEnv *env, jobject self, jbyteArray domain, jint subnet, jint address)
{
	pthread_mutex_lock(&nodeLock);
	node.domainLength = domain == NULL ? 0 : (*env)->GetArrayLength(env, domain);
	memset(node.domain, 0, 6);
	if (domain != NULL)
		(*env)->GetByteArrayRegion(env, domain, 0, node.domainLength, (jbyte *)node.domain);
	node.subnet = subnet;
	node.node = address;
	pthread_mutex_unlock(&nodeLock);
}

JNIEXPORT jbyteArray JNICALL Java_velsato_comm_eia709_Eia709Node_getDomain(JNIEnv *env, jobject self)
{
	return newBytes(env, node.domain, node.domainLength);
}

JNIEXPORT jint JNICALL Java_velsato_comm_eia709_Eia709Node_getSubnet(JNIEnv *env, jobject self)
{
	return node.subnet;
}

JNIEXPORT jint JNICALL Java_velsato_comm_eia709_Eia709Node_getNodeAddress(JNIEnv *env, jobject self)
{
	return node.node;
}

JNIEXPORT void JNICALL Java_velsato_comm_eia709_Eia709Node_setProgramName(JNIEnv *env, jobject self, jbyteArray programName)
{
	(*env)->GetByteArrayRegion(env, programName, 0, 8, (jbyte *)node.programName);
}

JNIEXPORT void JNICALL Java_velsato_comm_eia709_Eia709Node_addGroupMembershipImpl(JNIEnv *env, jobject self, jint groupId, jint groupSize, jint groupMemberId)
{
	pthread_mutex_lock(&nodeLock);
	node.groupSize[groupId] = groupSize;
	node.groupMember[groupId] = groupMemberId;
	pthread_mutex_unlock(&nodeLock);
}

JNIEXPORT void JNICALL Java_velsato_comm_eia709_Eia709Node_startImpl(JNIEnv *env, jobject self)
{
	node.online = 1;
}

JNIEXPORT void JNICALL Java_velsato_comm_eia709_Eia709Node_stopImpl(JNIEnv *env, jobject self)
{
	node.online = 0;
}

JNIEXPORT void JNICALL Java_velsato_comm_eia709_Eia709Node_finalize(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&nodeLock);
	if (node.sock >= 0)
		close(node.sock);
	node.sock = -1;
	pthread_mutex_unlock(&nodeLock);
}

/*
 * Waits about 200 ms for a frame. An update or poll answer for an incoming variable fills the event
 * and returns its type; a poll for an outgoing variable is answered; else it returns 0.
 */
JNIEXPORT jint JNICALL Java_velsato_comm_eia709_Eia709Node_waitForNetworkVariableEvent(JNIEnv *env, jobject self, jobject event)
{
	static unsigned char frame[FRAME_MAX];
	struct pollfd channel = { .fd = node.sock, .events = POLLIN };
	if (node.sock < 0) {
		usleep(200000);
		return 0;
	}
	if (poll(&channel, 1, 200) <= 0)
		return 0;
	ssize_t length = recv(node.sock, frame, sizeof(frame), 0);
	jint type = 0;
	pthread_mutex_lock(&nodeLock);
	if (length >= FRAME_HEADER && node.online && isForThisNode(frame)) {
		int selector = (frame[14] << 8) | frame[15];
		const unsigned char *value = frame + FRAME_HEADER;
		int valueLength = length - FRAME_HEADER;
		struct variable *v;
		if (frame[0] == FRAME_POLL && (v = findVariable(selector, 0)) != NULL) {
			struct address poller = { ADDRESS_TYPE_2A, frame[8], frame[9], 0 };
			sendFrame(FRAME_POLL_ANSWER, &poller, selector, v->value, v->length);
		} else if (frame[0] != FRAME_POLL && (v = findVariable(selector, MOD_DIR_INCOMING)) != NULL) {
			type = UPDATED_REMOTELY;
			if (valueLength != v->length || memcmp(value, v->value, valueLength) != 0)
				type |= VALUE_CHANGED;
			free(v->value);
			v->value = malloc(valueLength + 1);
			memcpy(v->value, value, valueLength);
			v->length = valueLength;
			jclass cls = (*env)->GetObjectClass(env, event);
			(*env)->SetObjectField(env, event, (*env)->GetFieldID(env, cls, "m_networkVariable", "Lvelsato/comm/nv/NetworkVariable;"), v->object);
			(*env)->SetIntField(env, event, (*env)->GetFieldID(env, cls, "m_type", "I"), type);
		}
	}
	pthread_mutex_unlock(&nodeLock);
	return type;
}

/* Eia709Address */

static jint newAddress(int type, int subnet, int address, int group)
{
	pthread_mutex_lock(&nodeLock);
	addresses = realloc(addresses, (addressCount + 1) * sizeof(struct address));
	addresses[addressCount] = (struct address){ type, subnet, address, group };
	jint id = addressCount++;
	pthread_mutex_unlock(&nodeLock);
	return id;
}

JNIEXPORT jint JNICALL Java_velsato_comm_eia709_Eia709Address_createAddressType0Impl(JNIEnv *env, jobject self, jint dstSubnet)
{
	return newAddress(ADDRESS_TYPE_0, dstSubnet, -1, -1);
}

JNIEXPORT jint JNICALL Java_velsato_comm_eia709_Eia709Address_createAddressType1Impl(JNIEnv *env, jobject self, jint dstGroup)
{
	return newAddress(ADDRESS_TYPE_1, -1, -1, dstGroup);
}

JNIEXPORT jint JNICALL Java_velsato_comm_eia709_Eia709Address_createAddressType2aImpl(JNIEnv *env, jobject self, jint dstSubnet, jint dstNode)
{
	return newAddress(ADDRESS_TYPE_2A, dstSubnet, dstNode, -1);
}

static struct address addressOf(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&nodeLock);
	struct address a = addresses[intField(env, self, "m_id")];
	pthread_mutex_unlock(&nodeLock);
	return a;
}

JNIEXPORT jint JNICALL Java_velsato_comm_eia709_Eia709Address_getAddressType(JNIEnv *env, jobject self)
{
	return addressOf(env, self).type;
}

JNIEXPORT jint JNICALL Java_velsato_comm_eia709_Eia709Address_getDstSubnet(JNIEnv *env, jobject self)
{
	return addressOf(env, self).subnet;
}

JNIEXPORT jint JNICALL Java_velsato_comm_eia709_Eia709Address_getDstNode(JNIEnv *env, jobject self)
{
	return addressOf(env, self).node;
}

JNIEXPORT jint JNICALL Java_velsato_comm_eia709_Eia709Address_getDstGroup(JNIEnv *env, jobject self)
{
	return addressOf(env, self).group;
}

/* Eia709NetworkVariable: the table is locked while a variable is used, as it may grow */

static struct variable *lockVariable(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&nodeLock);
	return &variables[intField(env, self, "m_id")];
}

static void unlockVariable(void)
{
	pthread_mutex_unlock(&nodeLock);
}

/* the value length of the types the library names (Eia709NetworkVariable.TYPE_SNVT_*); others: 0 */
static int typeLength(int dataType)
{
	switch (dataType) {
	case TYPE_SNVT_TEMP:
	case TYPE_SNVT_FREQ_HZ:
	case TYPE_SNVT_SWITCH:
		return 2;
	case TYPE_SNVT_FREQ_F:
		return 4;
	case TYPE_SNVT_COLOR:
		return 6;
	}
	return 0;
}

/* a new variable's value is zeroed, of its type's length */
JNIEXPORT jint JNICALL Java_velsato_comm_eia709_Eia709NetworkVariable_createNetworkVariableImpl(JNIEnv *env, jobject self,
	jstring identifier, jint dataType, jint selector, jint modifier, jstring selfDescription)
{
	int length = typeLength(dataType);
	struct variable v = { (*env)->NewGlobalRef(env, self), newUTF(env, identifier), newUTF(env, selfDescription),
		dataType, selector, modifier, -1, calloc(length + 1, 1), length };
	pthread_mutex_lock(&nodeLock);
	variables = realloc(variables, (variableCount + 1) * sizeof(struct variable));
	variables[variableCount] = v;
	jint id = variableCount++;
	pthread_mutex_unlock(&nodeLock);
	return id;
}

/* reads one int member of the variable */
#define VARIABLE_GETTER(name, expression) \
	JNIEXPORT jint JNICALL Java_velsato_comm_eia709_Eia709NetworkVariable_##name(JNIEnv *env, jobject self) \
	{ \
		struct variable *v = lockVariable(env, self); \
		jint result = expression; \
		unlockVariable(); \
		return result; \
	}

VARIABLE_GETTER(getSelector, v->selector)
VARIABLE_GETTER(getModifier, v->modifier)
VARIABLE_GETTER(getDataType, v->dataType)
VARIABLE_GETTER(getDirection, v->modifier & MASK_MOD_DIR)
VARIABLE_GETTER(getAddressId, v->addressId)

JNIEXPORT jstring JNICALL Java_velsato_comm_eia709_Eia709NetworkVariable_getIdString(JNIEnv *env, jobject self)
{
	struct variable *v = lockVariable(env, self);
	jstring result = (*env)->NewStringUTF(env, v->identifier);
	unlockVariable();
	return result;
}

JNIEXPORT jstring JNICALL Java_velsato_comm_eia709_Eia709NetworkVariable_getSelfDescription(JNIEnv *env, jobject self)
{
	struct variable *v = lockVariable(env, self);
	jstring result = v->description ? (*env)->NewStringUTF(env, v->description) : NULL;
	unlockVariable();
	return result;
}

JNIEXPORT void JNICALL Java_velsato_comm_eia709_Eia709NetworkVariable_setSelectorImpl(JNIEnv *env, jobject self, jint selector)
{
	lockVariable(env, self)->selector = selector;
	unlockVariable();
}

JNIEXPORT void JNICALL Java_velsato_comm_eia709_Eia709NetworkVariable_setAddress(JNIEnv *env, jobject self, jobject address)
{
	if (address == NULL) {
		throwNew(env, "java/lang/NullPointerException", "address must not be null");
		return;
	}
	int id = intField(env, address, "m_id");
	lockVariable(env, self)->addressId = id;
	unlockVariable();
}

/* keeps the whole value; an online node sends it to the bound address of an outgoing variable */
JNIEXPORT void JNICALL Java_velsato_comm_eia709_Eia709NetworkVariable_setValueImpl(JNIEnv *env, jobject self, jbyteArray value)
{
	jsize length = (*env)->GetArrayLength(env, value);
	struct variable *v = lockVariable(env, self);
	free(v->value);
	v->value = malloc(length + 1);
	v->length = length;
	(*env)->GetByteArrayRegion(env, value, 0, length, (jbyte *)v->value);
	int failed = node.online && (v->modifier & MASK_MOD_DIR) != MOD_DIR_INCOMING && v->addressId >= 0
		&& sendFrame(FRAME_UPDATE, &addresses[v->addressId], v->selector, v->value, v->length) < 0;
	int error = errno;
	unlockVariable();
	if (failed)
		throwIO(env, strerror(error));
}

JNIEXPORT jbyteArray JNICALL Java_velsato_comm_eia709_Eia709NetworkVariable_getValueImpl(JNIEnv *env, jobject self)
{
	struct variable *v = lockVariable(env, self);
	jbyteArray result = newBytes(env, v->value, v->length);
	unlockVariable();
	return result;
}

/* asks the bound address for the value; the answer arrives through waitForNetworkVariableEvent */
JNIEXPORT void JNICALL Java_velsato_comm_eia709_Eia709NetworkVariable_poll(JNIEnv *env, jobject self)
{
	struct variable *v = lockVariable(env, self);
	const char *failure = NULL;
	if (v->addressId < 0)
		failure = "network variable is not bound";
	else if (!node.online)
		failure = "node is offline";
	else if (sendFrame(FRAME_POLL, &addresses[v->addressId], v->selector, NULL, 0) < 0)
		failure = strerror(errno);
	unlockVariable();
	if (failure != NULL)
		throwIO(env, failure);
}
