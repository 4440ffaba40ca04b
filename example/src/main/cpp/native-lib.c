/* The example's native library: one trivial function. */
int native_answer(void) {
    return 42;
}
