/*
 * Stand-in written for this project, replacing the unavailable native library "signaturesdk"
 * behind com.zenvetia.signaturesdk.SignatureLibrary. It is a pen whose width follows its speed:
 * touch points are joined by a quadratic midpoint spline, and each spline piece is handed to Java
 * as an SDHStroke, an outline of two cubic sides (curve1Point / curve2Point) offset by half the
 * pen width. Speed is the distance between accepted points in percent of the screen's longer
 * side (initializePPSDH), smoothed by the velocity filter weight; faster gives thinner, between
 * the minimum and maximum width. A touch with no accepted move gives a short line. One global pad.
 */
#include <jni.h>
#include <math.h>

typedef struct { float x, y; } P;
typedef struct { P a[4], b[4]; int shortLine; } Piece;

#define DEF_WEIGHT .3f
#define DEF_VEL .2f
#define DEF_WIDTH 10
#define DEF_MIN 2
#define DEF_MAX 25
#define MAXQ 64

static float weight = DEF_WEIGHT, vel0 = DEF_VEL, width0 = DEF_WIDTH, minW = DEF_MIN, maxW = DEF_MAX;
static float screen = 1000;
static float vel, wid;		/* filtered speed and width at the last accepted point */
static P first, prev, start;	/* touch-down point, last accepted point, start of the next piece */
static int down, moves, nq;
static Piece q[MAXQ];		/* pieces not yet fetched by getDrawStrokes */

static P lerp(P a, P b, float t) { P r = { a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t }; return r; }

/* unit normal of (dx, dy), or of s->e when (dx, dy) is zero */
static P nrm(float dx, float dy, P s, P e) {
	P r = { 0, 0 };
	float l = hypotf(dx, dy);
	if (l < 1e-4f) { dx = e.x - s.x; dy = e.y - s.y; l = hypotf(dx, dy); }
	if (l > 0) { r.x = -dy / l; r.y = dx / l; }
	return r;
}

/* outline of the quadratic s-c-e, ws wide at s and we wide at e */
static void piece(P s, P c, P e, float ws, float we) {
	if (nq == MAXQ) return;
	Piece *p = &q[nq++];
	P m[4] = { s, lerp(s, c, 2 / 3.f), lerp(e, c, 2 / 3.f), e };
	P n0 = nrm(m[1].x - s.x, m[1].y - s.y, s, e), n1 = nrm(e.x - m[2].x, e.y - m[2].y, s, e);
	for (int i = 0; i < 4; i++) {
		P n = i < 2 ? n0 : n1;
		float h = (i < 2 ? ws : we) / 2;
		p->a[i].x = m[i].x + n.x * h; p->a[i].y = m[i].y + n.y * h;
		p->b[i].x = m[i].x - n.x * h; p->b[i].y = m[i].y - n.y * h;
	}
	p->shortLine = 0;
}

static void reset(void) { down = moves = nq = 0; }

static void move(P p) {
	float d = hypotf(p.x - prev.x, p.y - prev.y), lo = fminf(minW, maxW);
	if (!down || d < 1) return;
	vel = weight * d * 100 / screen + (1 - weight) * vel;
	float w = lo + (maxW - lo) / (1 + vel);
	P e = lerp(prev, p, .5f);
	piece(start, prev, e, wid, w);
	start = e; prev = p; wid = w; moves++;
}

JNIEXPORT void JNICALL Java_com_zenvetia_signaturesdk_SignatureLibrary_test(JNIEnv *env, jobject o) {
}

JNIEXPORT void JNICALL Java_com_zenvetia_signaturesdk_SignatureLibrary_initialized(JNIEnv *env, jobject o,
		jfloat w, jfloat v, jfloat width, jfloat min, jfloat max) {
	weight = w; vel0 = v; width0 = width; minW = min; maxW = max;
}

JNIEXPORT void JNICALL Java_com_zenvetia_signaturesdk_SignatureLibrary_uninitialized(JNIEnv *env, jobject o) {
	weight = DEF_WEIGHT; vel0 = DEF_VEL; width0 = DEF_WIDTH; minW = DEF_MIN; maxW = DEF_MAX;
	reset();
}

JNIEXPORT void JNICALL Java_com_zenvetia_signaturesdk_SignatureLibrary_initializePPSDH(JNIEnv *env, jobject o, jint size) {
	screen = size > 0 ? size : 1000;
	reset();
}

/* the pen width is the maximum width; a stroke starts at half of it */
JNIEXPORT void JNICALL Java_com_zenvetia_signaturesdk_SignatureLibrary_setStrokeWidth(JNIEnv *env, jobject o, jint width) {
	maxW = width; width0 = width / 2.f;
}

JNIEXPORT void JNICALL Java_com_zenvetia_signaturesdk_SignatureLibrary_touchBegin(JNIEnv *env, jobject o, jfloat x, jfloat y) {
	P p = { x, y };
	first = prev = start = p;
	vel = vel0; wid = width0; down = 1; moves = 0;
}

JNIEXPORT void JNICALL Java_com_zenvetia_signaturesdk_SignatureLibrary_touchMove(JNIEnv *env, jobject o, jfloat x, jfloat y) {
	P p = { x, y };
	move(p);
}

JNIEXPORT void JNICALL Java_com_zenvetia_signaturesdk_SignatureLibrary_touchEnd(JNIEnv *env, jobject o, jfloat x, jfloat y) {
	P p = { x, y };
	if (!down) return;
	if (moves) {
		move(p);
		piece(start, prev, prev, wid, wid);
	} else if (nq < MAXQ) {
		Piece *s = &q[nq++];
		s->a[0] = s->a[1] = s->b[0] = s->b[1] = first;
		s->a[2] = s->a[3] = s->b[2] = s->b[3] = p;
		s->shortLine = 1;
	}
	down = 0;
}

static jobject make(JNIEnv *env, jclass c) {
	return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
}

JNIEXPORT void JNICALL Java_com_zenvetia_signaturesdk_SignatureLibrary_getDrawStrokes(JNIEnv *env, jobject o, jobject list) {
	jclass cs = (*env)->FindClass(env, "com/zenvetia/signaturesdk/SDHStroke");
	jclass cg = (*env)->FindClass(env, "com/zenvetia/signaturesdk/SDHSegment");
	jclass cp = (*env)->FindClass(env, "com/zenvetia/signaturesdk/SDHPoint");
	jmethodID add = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/ArrayList"), "add", "(Ljava/lang/Object;)Z");
	jfieldID fseg = (*env)->GetFieldID(env, cs, "segments", "Ljava/util/ArrayList;");
	jfieldID fshort = (*env)->GetFieldID(env, cs, "isShortLine", "Z");
	jfieldID fc[2] = { (*env)->GetFieldID(env, cg, "curve1Point", "Lcom/zenvetia/signaturesdk/SDHPoint;"),
		(*env)->GetFieldID(env, cg, "curve2Point", "Lcom/zenvetia/signaturesdk/SDHPoint;") };
	jfieldID fx = (*env)->GetFieldID(env, cp, "x", "F"), fy = (*env)->GetFieldID(env, cp, "y", "F");
	for (int i = 0; i < nq; i++) {
		jobject s = make(env, cs), segs = (*env)->GetObjectField(env, s, fseg);
		(*env)->SetBooleanField(env, s, fshort, q[i].shortLine ? JNI_TRUE : JNI_FALSE);
		for (int j = 0; j < 4; j++) {
			jobject g = make(env, cg);
			for (int k = 0; k < 2; k++) {
				P v = k ? q[i].b[j] : q[i].a[j];
				jobject p = make(env, cp);
				(*env)->SetFloatField(env, p, fx, v.x);
				(*env)->SetFloatField(env, p, fy, v.y);
				(*env)->SetObjectField(env, g, fc[k], p);
				(*env)->DeleteLocalRef(env, p);
			}
			(*env)->CallBooleanMethod(env, segs, add, g);
			(*env)->DeleteLocalRef(env, g);
		}
		(*env)->CallBooleanMethod(env, list, add, s);
		(*env)->DeleteLocalRef(env, segs);
		(*env)->DeleteLocalRef(env, s);
	}
	nq = 0;
}

JNIEXPORT void JNICALL Java_com_zenvetia_signaturesdk_SignatureLibrary_getDrawPoints(JNIEnv *env, jobject o,
		jshortArray px, jshortArray py, jshortArray pressure, jobject list) {
}
