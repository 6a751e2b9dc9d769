/* Stand-in for the native library that NativeInterfaces loads from the jar (libnativeinterfaces),
   written from NativeInterfaces' calls: PAE to **kern, the melodic feature line of tindex and its
   search, a small in-memory index for themax, and the alignment score of the last two melodies. */
#include <ctype.h>
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *s; size_t n; } buf;
typedef struct { int on, dur, step, midi, acc; } note;

static const char *LETTERS = "CDEFGAB", *DIGITS = "1248635790", *MARKERS = "{}#:%jJ~^;&'`@=";
/* Per feature: n a number per note, i per interval, c a contour letter per interval; upper case
   when comma-separated. */
static const char *KINDS = "nInNIccNIccnNcc", *ACCIDENTALS[] = {"bb", "b", "", "x", "xx"};
static const char *TYPES[] = {"PCH", "P", "PC", "MI", "DI", "INT", "I", "SD", "S", "D", "12P", "12I", "PGC", "GC",
  "CON", "PRC", "RC", "DUR", "IOI", "DGC", "RGC", "DRC", "RRC", "BLV", "MLV", "MPS", "MRC", "MGC"};
static const int FEATURE[] = {0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 3, 4, 5, 5, 5, 6, 6, 7, 8, 9, 9, 10, 10, 11, 11, 12, 13, 14};
static const int SEMITONES[] = {0, 2, 4, 5, 7, 9, 11};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char **indexed; /* the feature fields of each tindex line, for themaxSearch */
static int nindexed, nread, *intervals[2], nintervals[2]; /* 12-tone intervals of the last two melodies read */

static void put(buf *b, const char *fmt, ...) {
  va_list ap;
  va_start(ap, fmt);
  int k = vsnprintf(NULL, 0, fmt, ap);
  va_end(ap);
  b->s = realloc(b->s, b->n + k + 1);
  va_start(ap, fmt);
  vsnprintf(b->s + b->n, k + 1, fmt, ap);
  va_end(ap);
  b->n += k;
}

static int letter(char c) {
  const char *p = c ? strchr(LETTERS, c) : NULL;
  return p ? p - LETTERS : -1;
}

/* The rest of the record line that starts with key, or "". */
static char *value(const char *rec, const char *key) {
  size_t k = strlen(key);
  for (const char *p = rec; p; p = strchr(p, '\n'), p = p ? p + 1 : p)
    if (!strncmp(p, key, k)) return strndup(p + k, strcspn(p + k, "\r\n"));
  return strdup("");
}

static char *pae2kern(const char *rec) {
  static const char *DURATIONS[] = {"1", "2", "4", "8", "16", "32", "64", "128", "0", "00"};
  char *clef = value(rec, "@clef:"), *keysig = value(rec, "@keysig:"), *meter = value(rec, "@timesig:"), *data = value(rec, "@data:");
  int key[7] = {0}, oct = 4, dots = 0, acc = 0, marked = 0, l;
  const char *dur = "4";
  buf b = {0};
  put(&b, "**kern\n");
  if (*clef) {
    put(&b, "*clef");
    for (char *c = clef; *c; c++) if (*c != '-') put(&b, "%c", *c);
    put(&b, "\n");
  }
  put(&b, "*k[");
  for (char *c = keysig; *keysig && *++c;)
    if ((l = letter(*c)) >= 0) {
      key[l] = *keysig == 'x' ? 1 : -1;
      put(&b, "%c%c", tolower(*c), *keysig == 'x' ? '#' : '-');
    }
  put(&b, "]\n");
  if (*meter) put(&b, "*M%s\n", !strcmp(meter, "c") ? "4/4" : !strcmp(meter, "c/") ? "2/2" : meter);
  for (char *p = data; *p; p++) {
    const char *d = strchr(DIGITS, *p);
    if (*p == 'x' || *p == 'b' || *p == 'n') {
      marked = 1;
      acc = *p == 'n' ? 0 : (*p == 'x' ? 1 : -1) * (p[1] == *p ? 2 : 1);
      if (p[1] == *p) p++;
      continue;
    }
    if (*p == '\'' || *p == ',') {
      int k = 1;
      for (; p[1] == *p; p++) k++;
      oct = *p == '\'' ? 3 + k : 4 - k;
    } else if (d) {
      dur = DURATIONS[d - DIGITS];
      for (dots = 0; p[1] == '.'; p++) dots++;
    } else if (*p == '-') {
      put(&b, "%s%.*sr\n", dur, dots, "........");
    } else if (*p == '/') {
      put(&b, "=\n");
      while (p[1] == '/') p++;
    } else if ((l = letter(*p)) >= 0) {
      static const char *KERN[] = {"--", "-", "", "#", "##"};
      put(&b, "%s%.*s", dur, dots, "........");
      for (int k = oct < 4 ? 4 - oct : oct - 3; k > 0; k--) put(&b, "%c", oct < 4 ? *p : tolower(*p));
      put(&b, "%s\n", marked && !acc ? (key[l] ? "n" : "") : KERN[(marked ? acc : key[l]) + 2]);
    }
    marked = 0;
  }
  put(&b, "*-");
  free(clef), free(keysig), free(meter), free(data);
  return b.s;
}

/* Reads the notes of kern into v with their onsets in ticks (a 128th is 1), the meter text, the bar
   and beat in ticks and the tonic letter of the key signature; returns the number of notes. */
static int readkern(const char *kern, note *v, char *meter, int *bar, int *beat, int *tonic) {
  int n = 0, t = 0, first = -1, num = 4, den = 4;
  *tonic = 0;
  for (const char *p = kern; p; p = strchr(p, '\n'), p = p ? p + 1 : p) {
    if (!strncmp(p, "*M", 2)) {
      snprintf(meter, 32, "%.*s", (int)strcspn(p + 2, "\r\n"), p + 2);
      if (sscanf(meter, "%d/%d", &num, &den) != 2 || num < 1 || den < 1 || den > 128) num = den = 4;
    } else if (!strncmp(p, "*k[", 3)) {
      int sharps = 0, flats = 0;
      for (const char *c = p; *c && *c != ']'; c++) sharps += *c == '#', flats += *c == '-';
      *tonic = letter(sharps ? "CGDAEBFC"[sharps % 8] : "CFBEADGC"[flats % 8]);
    } else if (*p == '=') {
      if (first < 0) first = t;
    } else if (isdigit(*p)) {
      int ticks = *p == '0' ? (p[1] == '0' ? 512 : 256) : 128 / atoi(p), l, k = 0;
      while (isdigit(*p)) p++;
      for (int h = ticks; *p == '.'; p++) ticks += h /= 2;
      if ((l = letter(toupper(*p))) >= 0) {
        note *x = &v[n++];
        int oct = isupper(*p);
        for (char c = *p; *p == c; p++) k++;
        oct = oct ? 4 - k : 3 + k;
        for (x->acc = 0; *p == '#' || *p == '-'; p++) x->acc += *p == '#' ? 1 : -1;
        x->on = t, x->dur = ticks, x->step = oct * 7 + l, x->midi = 12 * (oct + 1) + SEMITONES[l] + x->acc;
      }
      t += ticks;
    }
  }
  *bar = num * 128 / den, *beat = 128 / den;
  /* An upbeat: the first barline is moved to a bar start. */
  if (first >= 0) for (int i = 0; i < n; i++) v[i].on += (*bar - first % *bar) % *bar;
  return n;
}

static int contour(int d, int leap) {
  return d > leap ? 'U' : d < -leap ? 'D' : d > 0 ? 'u' : d < 0 ? 'd' : 'S';
}

static int level(int on, int bar, int beat) {
  return on % bar == 0 ? 0 : on % beat == 0 ? 1 : on % (beat > 1 ? beat / 2 : 1) == 0 ? 2 : 3;
}

/* Fills f[0] with the meter header and f[1] to f[15] with the features of kern, and keeps its
   12-tone intervals as the last melody read. Called with the lock held. */
static void melody(const char *kern, buf *f) {
  note *v = malloc((strlen(kern) / 2 + 1) * sizeof(note));
  char meter[32] = "";
  int bar, beat, tonic, n = readkern(kern, v, meter, &bar, &beat, &tonic), *iv = malloc((n + 1) * sizeof(int));
  put(&f[0], "::%s", meter);
  for (int i = 0; i < 15; i++) put(&f[i + 1], "%c", MARKERS[i]);
  for (int j = 0; j < n; j++) {
    note *x = &v[j], *y = j ? &v[j - 1] : x;
    int lv = level(x->on, bar, beat), s = level(y->on, bar, beat) - lv, dm = x->midi - y->midi, dd = x->dur - y->dur;
    int val[15] = {0, x->step - y->step, (x->step % 7 - tonic + 7) % 7 + 1, x->midi, dm, contour(dm, 0), contour(dm, 2), x->dur,
      x->on - y->on, contour(dd, 0), x->dur >= 2 * y->dur ? 'U' : 2 * x->dur <= y->dur ? 'D' : dd > 0 ? 'u' : dd < 0 ? 'd' : 'S', lv,
      x->on % bar / beat + 1, contour(s, 1), contour(s, 0)};
    put(&f[1], "%c%s", LETTERS[x->step % 7], ACCIDENTALS[x->acc + 2]);
    for (int i = 1; i < 15; i++)
      if (j || KINDS[i] == 'n' || KINDS[i] == 'N')
        put(&f[i + 1], KINDS[i] == 'c' ? "%c" : isupper(KINDS[i]) && f[i + 1].n > 1 ? ",%d" : "%d", val[i]);
    if (j) iv[j - 1] = dm;
  }
  free(intervals[0]);
  intervals[0] = intervals[1], nintervals[0] = nintervals[1];
  intervals[1] = iv, nintervals[1] = n ? n - 1 : 0, nread++;
  free(v);
}

static jstring answer(JNIEnv *env, buf *b) {
  jstring r = (*env)->NewStringUTF(env, b->s);
  free(b->s);
  return r;
}

JNIEXPORT jstring JNICALL Java_org_mirizo_external_NativeInterfaces_pae2kern(JNIEnv *env, jobject self, jstring pae) {
  const char *rec = (*env)->GetStringUTFChars(env, pae, NULL);
  buf b = {pae2kern(rec)};
  (*env)->ReleaseStringUTFChars(env, pae, rec);
  return answer(env, &b);
}

JNIEXPORT jstring JNICALL Java_org_mirizo_external_NativeInterfaces_tindex(JNIEnv *env, jobject self, jstring kern, jstring file) {
  const char *k = (*env)->GetStringUTFChars(env, kern, NULL), *name = (*env)->GetStringUTFChars(env, file, NULL);
  buf f[16] = {{0}}, line = {0}, features = {0};
  pthread_mutex_lock(&lock);
  melody(k, f);
  for (int i = 1; i < 16; i++) put(&features, i > 1 ? "\t%s" : "%s", f[i].s);
  put(&line, "%s\t%s\t%s", name, f[0].s, features.s);
  indexed = realloc(indexed, (nindexed + 1) * sizeof(char *));
  indexed[nindexed++] = features.s;
  pthread_mutex_unlock(&lock);
  for (int i = 0; i < 16; i++) free(f[i].s);
  (*env)->ReleaseStringUTFChars(env, kern, k);
  (*env)->ReleaseStringUTFChars(env, file, name);
  return answer(env, &line);
}

JNIEXPORT jstring JNICALL Java_org_mirizo_external_NativeInterfaces_tindexSearch(JNIEnv *env, jobject self, jstring kern, jstring type) {
  const char *k = (*env)->GetStringUTFChars(env, kern, NULL), *t = (*env)->GetStringUTFChars(env, type, NULL);
  buf f[16] = {{0}}, line = {0};
  int feature = 0;
  for (int i = 0; i < 28; i++) if (!strcmp(t, TYPES[i])) feature = FEATURE[i];
  pthread_mutex_lock(&lock);
  melody(k, f);
  pthread_mutex_unlock(&lock);
  put(&line, "query\t%s\t%s", f[0].s, f[feature + 1].s);
  for (int i = 0; i < 16; i++) free(f[i].s);
  (*env)->ReleaseStringUTFChars(env, kern, k);
  (*env)->ReleaseStringUTFChars(env, type, t);
  return answer(env, &line);
}

JNIEXPORT void JNICALL Java_org_mirizo_external_NativeInterfaces_themaxInit(JNIEnv *env, jobject self) {
  pthread_mutex_lock(&lock);
  while (nindexed) free(indexed[--nindexed]);
  pthread_mutex_unlock(&lock);
}

/* How many indexed lines have a feature field that begins with q's first character and holds the rest. */
JNIEXPORT jint JNICALL Java_org_mirizo_external_NativeInterfaces_themaxSearch(JNIEnv *env, jobject self, jstring query) {
  const char *q = (*env)->GetStringUTFChars(env, query, NULL);
  int count = 0;
  pthread_mutex_lock(&lock);
  for (int i = 0; i < nindexed; i++)
    for (char *p = indexed[i], *end, *hit; p; p = end ? end + 1 : NULL) {
      end = strchr(p, '\t');
      hit = *q && *p == *q ? strstr(p + 1, q + 1) : NULL;
      if (hit && (!end || hit + strlen(q + 1) <= end)) {
        count++;
        break;
      }
    }
  pthread_mutex_unlock(&lock);
  (*env)->ReleaseStringUTFChars(env, query, q);
  return count;
}

/* 1 - the edit distance of the last two interval sequences read over the longer one's length. */
JNIEXPORT jfloat JNICALL Java_org_mirizo_external_NativeInterfaces_MusalignScore(JNIEnv *env, jobject self) {
  float score = 0;
  pthread_mutex_lock(&lock);
  if (nread >= 2) {
    int a = nintervals[0], b = nintervals[1], *d = malloc((b + 1) * sizeof(int));
    for (int j = 0; j <= b; j++) d[j] = j;
    for (int i = 1; i <= a; i++)
      for (int j = 1, diag = d[0]++, up; j <= b; j++, diag = up) {
        up = d[j];
        d[j] = diag + (intervals[0][i - 1] != intervals[1][j - 1]);
        if (up + 1 < d[j]) d[j] = up + 1;
        if (d[j - 1] + 1 < d[j]) d[j] = d[j - 1] + 1;
      }
    score = a || b ? 1 - (float)d[b] / (a > b ? a : b) : 1;
    free(d);
  }
  pthread_mutex_unlock(&lock);
  return score;
}
