package com.ixsanor.tahaajmal;

// Only the type of a field in Audio94107, which is never given an instance.
final class CacheUpdateTask {
}
