// Stand-in for com.ihsanbal.logging.Level (LoggingInterceptor library, not served): how much the
// interceptor logs. BASIC: request and response lines with their headers, and the response body.
package com.ihsanbal.logging;

public enum Level {
    BASIC
}
