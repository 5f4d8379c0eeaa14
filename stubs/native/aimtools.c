/*
 * Stand-in for the native aimtools image library that ReduceImageService loads: a JPEG requant
 * written on libjpeg. It decodes the source, encodes it again at the JPEG quality of the setting
 * and writes the destination (which may be the source) only when the result is smaller.
 */
#include <jni.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <jpeglib.h>

/* Everything that must outlive a longjmp lives here, on the heap. */
struct requant_job {
    struct jpeg_error_mgr errors; /* first, so that the error handler finds the job */
    jmp_buf jump;
    struct jpeg_decompress_struct in;
    struct jpeg_compress_struct out;
    FILE *file;
    unsigned char *pixels;
    unsigned char *encoded;
    unsigned long encoded_size;
};

/* libjpeg's own handler exits the process: return to the requant instead. */
static void requant_error(j_common_ptr cinfo) {
    longjmp(((struct requant_job *) cinfo->err)->jump, 1);
}

static int requant(const char *source, const char *destination, int quality) {
    static const int jpeg_quality[] = { 85, 70, 50 };
    struct requant_job *job;
    volatile int status = 1;
    int marker;

    if (quality < 0 || quality > 2 || (job = calloc(1, sizeof *job)) == NULL) {
        return 1;
    }
    job->in.err = jpeg_std_error(&job->errors);
    job->out.err = &job->errors;
    job->errors.error_exit = requant_error;

    if (setjmp(job->jump) == 0 && (job->file = fopen(source, "rb")) != NULL) {
        jpeg_create_decompress(&job->in);
        jpeg_create_compress(&job->out);
        jpeg_stdio_src(&job->in, job->file);
        /* Keep the metadata (EXIF orientation, colour profile, comments) */
        for (marker = JPEG_APP0 + 1; marker <= JPEG_APP0 + 15; marker++) {
            jpeg_save_markers(&job->in, marker, 0xFFFF);
        }
        jpeg_save_markers(&job->in, JPEG_COM, 0xFFFF);
        jpeg_read_header(&job->in, TRUE);
        jpeg_start_decompress(&job->in);

        size_t stride = (size_t) job->in.output_width * job->in.output_components;
        job->pixels = malloc(stride * job->in.output_height);
        if (job->pixels != NULL) {
            while (job->in.output_scanline < job->in.output_height) {
                JSAMPROW row = job->pixels + stride * job->in.output_scanline;
                jpeg_read_scanlines(&job->in, &row, 1);
            }
            fseek(job->file, 0, SEEK_END);
            long source_size = ftell(job->file);
            fclose(job->file);
            job->file = NULL;

            jpeg_mem_dest(&job->out, &job->encoded, &job->encoded_size);
            job->out.image_width = job->in.output_width;
            job->out.image_height = job->in.output_height;
            job->out.input_components = job->in.output_components;
            job->out.in_color_space = job->in.out_color_space;
            jpeg_set_defaults(&job->out);
            jpeg_set_quality(&job->out, jpeg_quality[quality], TRUE);
            jpeg_start_compress(&job->out, TRUE);
            for (jpeg_saved_marker_ptr saved = job->in.marker_list; saved != NULL; saved = saved->next) {
                jpeg_write_marker(&job->out, saved->marker, saved->data, saved->data_length);
            }
            while (job->out.next_scanline < job->out.image_height) {
                JSAMPROW row = job->pixels + stride * job->out.next_scanline;
                jpeg_write_scanlines(&job->out, &row, 1);
            }
            jpeg_finish_compress(&job->out);

            if ((long) job->encoded_size < source_size) {
                FILE *output = fopen(destination, "wb");
                if (output != NULL) {
                    status = fwrite(job->encoded, 1, job->encoded_size, output) == job->encoded_size ? 0 : 1;
                    if (fclose(output) != 0) {
                        status = 1;
                    }
                }
            }
        }
    }

    if (job->file != NULL) {
        fclose(job->file);
    }
    jpeg_destroy_decompress(&job->in);
    jpeg_destroy_compress(&job->out);
    free(job->pixels);
    free(job->encoded);
    free(job);
    return status;
}

JNIEXPORT void JNICALL Java_com_wellaza_thinpic_ReduceImageService_AimToolsInitializeNative(
        JNIEnv *env, jobject service, jstring library_path) {
}

JNIEXPORT jint JNICALL Java_com_wellaza_thinpic_ReduceImageService_AimToolsRequantNative(
        JNIEnv *env, jobject service, jstring source, jstring destination, jint quality) {
    const char *source_path = (*env)->GetStringUTFChars(env, source, NULL);
    const char *destination_path = (*env)->GetStringUTFChars(env, destination, NULL);
    int status = requant(source_path, destination_path, quality);
    (*env)->ReleaseStringUTFChars(env, source, source_path);
    (*env)->ReleaseStringUTFChars(env, destination, destination_path);
    return status;
}

JNIEXPORT void JNICALL Java_com_wellaza_thinpic_ReduceImageService_AimToolsTerminateNative(
        JNIEnv *env, jobject service) {
}
