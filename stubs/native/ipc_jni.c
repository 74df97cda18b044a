/*
 * Stand-in for the camera maker's native P2P/codec libraries: it simulates cameras read from a
 * data file (the Java system property ipcamera.cameras, default stubs/native/cameras.txt) and
 * implements the natives of com.brinotix.ipcamera.jni.IPCameraNative over them. What the
 * cameras are sent is printed to Java's System.out, one line each, so a test can capture it.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FN(name) Java_com_brinotix_ipcamera_jni_IPCameraNative_##name

#define MAX_CAMS 32
#define MAX_ADDED 64
#define ID_LEN 128
#define TEXT_LEN 64
#define AUDIO_BYTES 8192

struct camera {
	char id[ID_LEN];
	char ip[TEXT_LEN];	/* "-" while it has no LAN address */
	int port;
	char firmware[TEXT_LEN];
	int on_wifi;
	int photos;
	int recording;
};

/* The simulation: everything the library knows, only touched with lock held. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct simulation {
	struct camera cams[MAX_CAMS];
	int ncams;
	char wifi_password[TEXT_LEN];
	int joined;		/* cameras given a 127.0.0.(50+n) address so far */
	char added[MAX_ADDED][ID_LEN];	/* the IDs the app connects to */
	int nadded;
	int playing;		/* index in cams of the playing camera, or -1 */
	int frame_w, frame_h, frame_no;
	int audio_on;
	double audio_phase;
	int talking;		/* index in cams of the camera the phone talks to, or -1 */
	long talk_bytes;
	int smartlink_exit;
} sim = { .playing = -1, .talking = -1, .frame_w = 1280, .frame_h = 720 };

/* Prints one line through Java's System.out (a C printf would bypass System.setOut). */
static void say(JNIEnv *env, const char *format, ...)
{
	char line[256];
	va_list args;

	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, sys,
		(*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println",
						"(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* Copies a Java string into out; returns 0, or -1 when it is null or too long. */
static int get_str(JNIEnv *env, jstring str, char *out, size_t size)
{
	const char *c;
	int res = -1;

	if (str == NULL || (c = (*env)->GetStringUTFChars(env, str, NULL)) == NULL)
		return -1;
	if (strlen(c) < size) {
		strcpy(out, c);
		res = 0;
	}
	(*env)->ReleaseStringUTFChars(env, str, c);
	return res;
}

static int find_added(const char *id)
{
	for (int i = 0; i < sim.nadded; i++)
		if (strcmp(sim.added[i], id) == 0)
			return i;
	return -1;
}

/* Index of the camera with this ID if the app added it and it is on the network, else -1. */
static int online_camera(const char *id)
{
	for (int i = 0; i < sim.ncams; i++)
		if (strcmp(sim.cams[i].id, id) == 0)
			return sim.cams[i].on_wifi && find_added(id) >= 0 ? i : -1;
	return -1;
}

/* Takes the lock and returns online_camera of the ID (copied into id); the caller unlocks. */
static int lock_camera(JNIEnv *env, jstring jid, char *id)
{
	int ok = get_str(env, jid, id, ID_LEN) == 0;

	pthread_mutex_lock(&lock);
	return ok ? online_camera(id) : -1;
}

/* The playing camera's index while it is still online, else -1. */
static int playing_camera(void)
{
	if (sim.playing < 0 || online_camera(sim.cams[sim.playing].id) < 0)
		return -1;
	return sim.playing;
}

static void give_address(struct camera *cam)
{
	sim.joined++;
	snprintf(cam->ip, sizeof cam->ip, "127.0.0.%d", 50 + sim.joined);
}

/* A camera's colour as RGB_565, derived from its ID. */
static unsigned camera_colour(const char *id)
{
	unsigned h = 2166136261u;

	for (const char *p = id; *p; p++)
		h = (h ^ (unsigned char)*p) * 16777619u;
	unsigned r = 64 + (h & 0x7f), g = 64 + ((h >> 8) & 0x7f), b = 64 + ((h >> 16) & 0x7f);
	return ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
}

/*
 * Fills a Java byte array with a w x h RGB_565 picture (low byte first), at most
 * min(array length, w * h * 2) bytes: the colour with a dark grid every 40 pixels and a white
 * vertical bar starting at bar_x.
 */
static void draw(JNIEnv *env, jbyteArray arr, int w, int h, unsigned colour, int bar_x)
{
	size_t len = (*env)->GetArrayLength(env, arr), n = (size_t)w * h;
	unsigned char *out;

	if (len / 2 < n)
		n = len / 2;
	if ((out = malloc(2 * n + 1)) == NULL)
		return;
	for (size_t i = 0; i < n; i++) {
		int x = i % w, y = i / w;
		unsigned px = colour;

		if (x % 40 == 0 || y % 40 == 0)
			px = 0x2104;	/* dark grey */
		if (x >= bar_x && x < bar_x + w / 16)
			px = 0xffff;	/* white */
		out[2 * i] = px & 0xff;
		out[2 * i + 1] = px >> 8;
	}
	(*env)->SetByteArrayRegion(env, arr, 0, 2 * n, (const jbyte *)out);
	free(out);
}

/* Reads the data file; returns 0, or non-zero when it can't be read or has a bad line. */
static int load_cameras(const char *path)
{
	char line[512], word[16];
	FILE *f = fopen(path, "r");
	int lineno = 0, res = 0;

	if (f == NULL) {
		fprintf(stderr, "ipc-jni: can't read %s\n", path);
		return -1;
	}
	while (fgets(line, sizeof line, f) != NULL) {
		struct camera *cam = &sim.cams[sim.ncams];

		lineno++;
		if (sscanf(line, "%15s", word) != 1 || word[0] == '#')
			continue;
		if (strcmp(word, "wifi") == 0 && sscanf(line, " wifi %63s", sim.wifi_password) == 1)
			continue;
		if (strcmp(word, "camera") == 0 && sim.ncams < MAX_CAMS
		    && sscanf(line, " camera %127s %63s %d %63s %d", cam->id, cam->ip, &cam->port,
			      cam->firmware, &cam->on_wifi) == 5) {
			if (cam->on_wifi && strcmp(cam->ip, "-") == 0)
				give_address(cam);
			sim.ncams++;
			continue;
		}
		fprintf(stderr, "ipc-jni: %s:%d: bad line\n", path, lineno);
		res = -2;
	}
	fclose(f);
	return res;
}

JNIEXPORT jint JNICALL FN(NetInit)(JNIEnv *env, jclass cls)
{
	char path[1024] = "stubs/native/cameras.txt";
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
						  "(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (*env)->CallStaticObjectMethod(env, sys, get,
						       (*env)->NewStringUTF(env, "ipcamera.cameras"));
	int res;

	if ((*env)->ExceptionCheck(env) || (value != NULL && get_str(env, value, path, sizeof path)))
		return -1;
	pthread_mutex_lock(&lock);
	memset(&sim, 0, sizeof sim);
	sim.playing = sim.talking = -1;
	sim.frame_w = 1280;
	sim.frame_h = 720;
	res = load_cameras(path);
	pthread_mutex_unlock(&lock);
	return res;
}

JNIEXPORT void JNICALL FN(NetUnInit)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	sim.nadded = 0;
	sim.playing = sim.talking = -1;
	sim.audio_on = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL FN(AddServerID)(JNIEnv *env, jclass cls, jstring jid, jint identity)
{
	char id[ID_LEN];
	int res = 0;

	if (get_str(env, jid, id, sizeof id) != 0)
		return -1;
	pthread_mutex_lock(&lock);
	if (find_added(id) < 0 && sim.nadded == MAX_ADDED)
		res = -1;	/* no room left */
	else if (find_added(id) < 0)
		strcpy(sim.added[sim.nadded++], id);
	pthread_mutex_unlock(&lock);
	return res;
}

JNIEXPORT jint JNICALL FN(DelServerID)(JNIEnv *env, jclass cls, jstring jid, jint identity)
{
	char id[ID_LEN];
	int i;

	if (get_str(env, jid, id, sizeof id) != 0)
		return 0;
	pthread_mutex_lock(&lock);
	if ((i = find_added(id)) >= 0) {
		sim.nadded--;
		memmove(sim.added[i], sim.added[sim.nadded], ID_LEN);	/* the last one takes its place */
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL FN(GetState)(JNIEnv *env, jclass cls, jstring jid)
{
	char id[ID_LEN];
	int c = lock_camera(env, jid, id);

	pthread_mutex_unlock(&lock);
	return c >= 0 ? 1 : 0;
}

JNIEXPORT jint JNICALL FN(GetPic)(JNIEnv *env, jclass cls, jbyteArray buf, jstring jid)
{
	char id[ID_LEN];
	int c = lock_camera(env, jid, id);

	pthread_mutex_unlock(&lock);
	if (c < 0 || buf == NULL)
		return -1;
	draw(env, buf, 640, 360, camera_colour(id), camera_colour(id) % 15 * 40);
	return 0;
}

JNIEXPORT jint JNICALL FN(StartPlayVideo)(JNIEnv *env, jclass cls, jstring jid, jint stream)
{
	char id[ID_LEN];
	int c = lock_camera(env, jid, id);

	sim.frame_w = stream == 1 ? 640 : 1280;
	sim.frame_h = stream == 1 ? 360 : 720;
	if (c >= 0) {
		sim.playing = c;
		sim.frame_no = 0;
	}
	pthread_mutex_unlock(&lock);
	return c >= 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(StopPlayVideo)(JNIEnv *env, jclass cls, jint state)
{
	pthread_mutex_lock(&lock);
	sim.playing = -1;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL FN(GetVideoFrameWidth)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	int w = sim.frame_w;
	pthread_mutex_unlock(&lock);
	return w;
}

JNIEXPORT jint JNICALL FN(GetVideoFrameHeight)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	int h = sim.frame_h;
	pthread_mutex_unlock(&lock);
	return h;
}

/* The playing camera's colour with a white bar that moves w/64 pixels each frame. */
JNIEXPORT jint JNICALL FN(GetVideoFrame)(JNIEnv *env, jclass cls, jbyteArray buf)
{
	pthread_mutex_lock(&lock);
	int c = playing_camera(), w = sim.frame_w, h = sim.frame_h;
	int bar_x = sim.frame_no++ * (w / 64) % w;
	unsigned colour = c >= 0 ? camera_colour(sim.cams[c].id) : 0;
	pthread_mutex_unlock(&lock);

	if (c < 0 || buf == NULL)
		return -1;
	draw(env, buf, w, h, colour, bar_x);
	return 0;
}

JNIEXPORT jint JNICALL FN(StartPlayAudio)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	int res = playing_camera() >= 0 ? 0 : -1;
	if (res == 0)
		sim.audio_on = 1;
	pthread_mutex_unlock(&lock);
	return res;
}

JNIEXPORT jint JNICALL FN(StopPlayAudio)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	int res = sim.audio_on ? 0 : -1;
	sim.audio_on = 0;
	pthread_mutex_unlock(&lock);
	return res;
}

/* A 440 Hz tone as 16 kHz 16-bit little-endian stereo PCM; its phase carries across frames. */
JNIEXPORT jint JNICALL FN(GetAudioFrame)(JNIEnv *env, jclass cls, jbyteArray buf)
{
	unsigned char pcm[AUDIO_BYTES];
	size_t len = buf != NULL ? (*env)->GetArrayLength(env, buf) : 0;
	int ok;

	if (len > AUDIO_BYTES)
		len = AUDIO_BYTES;
	pthread_mutex_lock(&lock);
	ok = buf != NULL && sim.audio_on && playing_camera() >= 0;
	for (size_t i = 0; ok && i < len; i += 4) {
		short v = (short)(8000 * sin(sim.audio_phase));

		pcm[i] = pcm[i + 2] = v & 0xff;
		pcm[i + 1] = pcm[i + 3] = (v >> 8) & 0xff;
		sim.audio_phase = fmod(sim.audio_phase + 2 * M_PI * 440 / 16000, 2 * M_PI);
	}
	pthread_mutex_unlock(&lock);
	if (!ok)
		return -1;
	(*env)->SetByteArrayRegion(env, buf, 0, len, (const jbyte *)pcm);
	return 0;
}

JNIEXPORT jint JNICALL FN(StartSendAudio)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	sim.talking = playing_camera();
	sim.talk_bytes = 0;
	if (sim.talking >= 0) {
		say(env, "camera %s: talk started", sim.cams[sim.talking].id);
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL FN(SendAudio)(JNIEnv *env, jclass cls, jbyteArray buf)
{
	long len = buf != NULL ? (*env)->GetArrayLength(env, buf) : 0;

	pthread_mutex_lock(&lock);
	if (sim.talking >= 0)
		sim.talk_bytes += len;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL FN(StopSendAudio)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	if (sim.talking >= 0) {
		say(env, "camera %s: talk stopped, %ld bytes received", sim.cams[sim.talking].id,
		    sim.talk_bytes);
	}
	sim.talking = -1;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT void JNICALL FN(SendCmdTakePhoto)(JNIEnv *env, jclass cls, jstring jid)
{
	char id[ID_LEN];
	int c = lock_camera(env, jid, id);

	if (c >= 0) {
		say(env, "camera %s: photo taken (%d in all)", id, ++sim.cams[c].photos);
	}
	pthread_mutex_unlock(&lock);
}

static void set_recording(JNIEnv *env, jstring jid, int on)
{
	char id[ID_LEN];
	int c = lock_camera(env, jid, id);

	if (c >= 0) {
		sim.cams[c].recording = on;
		say(env, "camera %s: recording %s", id, on ? "started" : "stopped");
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(SendCmdStartRecord)(JNIEnv *env, jclass cls, jstring jid)
{
	set_recording(env, jid, 1);
}

JNIEXPORT void JNICALL FN(SendCmdStopRecord)(JNIEnv *env, jclass cls, jstring jid)
{
	set_recording(env, jid, 0);
}

JNIEXPORT jstring JNICALL FN(GetIpcVersion)(JNIEnv *env, jclass cls, jstring jid)
{
	char id[ID_LEN], version[TEXT_LEN];
	int c = lock_camera(env, jid, id);

	if (c >= 0)
		strcpy(version, sim.cams[c].firmware);
	pthread_mutex_unlock(&lock);
	return c >= 0 ? (*env)->NewStringUTF(env, version) : NULL;
}

JNIEXPORT jint JNICALL FN(SendIpcVersion)(JNIEnv *env, jclass cls, jstring jid, jstring jversion)
{
	char id[ID_LEN], version[TEXT_LEN];

	if (get_str(env, jversion, version, sizeof version) != 0)
		return -1;
	int c = lock_camera(env, jid, id);
	if (c >= 0) {
		strcpy(sim.cams[c].firmware, version);
		say(env, "camera %s: firmware set to %s", id, version);
	}
	pthread_mutex_unlock(&lock);
	return c >= 0 ? 0 : -1;
}

/* One ScanInfo(uid, lanIP, port) per camera on the network, or NULL when there is none. */
JNIEXPORT jobjectArray JNICALL FN(GetDevicesPeers)(JNIEnv *env, jclass cls)
{
	struct camera peers[MAX_CAMS];
	int n = 0;

	pthread_mutex_lock(&lock);
	for (int i = 0; i < sim.ncams; i++)
		if (sim.cams[i].on_wifi)
			peers[n++] = sim.cams[i];
	pthread_mutex_unlock(&lock);
	if (n == 0)
		return NULL;

	jclass info = (*env)->FindClass(env, "com/brinotix/ipcamera/jni/ScanInfo");
	jmethodID init = info == NULL ? NULL : (*env)->GetMethodID(env, info, "<init>",
						"(Ljava/lang/String;Ljava/lang/String;I)V");
	jobjectArray arr = init == NULL ? NULL : (*env)->NewObjectArray(env, n, info, NULL);

	for (int i = 0; arr != NULL && i < n; i++) {
		jstring uid = (*env)->NewStringUTF(env, peers[i].id);
		jstring ip = (*env)->NewStringUTF(env, peers[i].ip);
		jobject peer = (*env)->NewObject(env, info, init, uid, ip, peers[i].port);

		if (peer == NULL)
			return NULL;
		(*env)->SetObjectArrayElement(env, arr, i, peer);
		(*env)->DeleteLocalRef(env, uid);
		(*env)->DeleteLocalRef(env, ip);
		(*env)->DeleteLocalRef(env, peer);
	}
	return arr;
}

/*
 * Waits up to 3 s, in 100 ms steps, for a camera not yet on the Wi-Fi. With the right password
 * such a camera joins after 1 s and its ID is returned; otherwise (also after ExitSmartlink)
 * NULL.
 */
JNIEXPORT jstring JNICALL FN(GetSmartLink)(JNIEnv *env, jclass cls, jstring jpassword)
{
	char password[TEXT_LEN], id[ID_LEN];
	int right = get_str(env, jpassword, password, sizeof password) == 0, found = 0, stop;

	pthread_mutex_lock(&lock);
	sim.smartlink_exit = 0;
	right = right && sim.wifi_password[0] != '\0' && strcmp(password, sim.wifi_password) == 0;
	pthread_mutex_unlock(&lock);

	for (int step = 1; step <= 30 && !found; step++) {
		usleep(100 * 1000);
		pthread_mutex_lock(&lock);
		stop = sim.smartlink_exit;
		for (int i = 0; !stop && right && step >= 10 && i < sim.ncams && !found; i++) {
			struct camera *cam = &sim.cams[i];

			if (!cam->on_wifi) {
				cam->on_wifi = found = 1;
				give_address(cam);
				strcpy(id, cam->id);
				say(env, "camera %s: joined the Wi-Fi at %s", id, cam->ip);
			}
		}
		pthread_mutex_unlock(&lock);
		if (stop)
			break;
	}
	return found ? (*env)->NewStringUTF(env, id) : NULL;
}

JNIEXPORT void JNICALL FN(ExitSmartlink)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	sim.smartlink_exit = 1;
	pthread_mutex_unlock(&lock);
}
