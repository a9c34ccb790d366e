/*
 * Groups the events posted for a received push, sent logs and a sent report.
 */
package com.lantavia.evrovio.sdk.internals

import messages.BaseMessage
import com.lantavia.evrovio.sdk.core.Events

class InternalEventsEvroVio {
	class EVT_PUSH_RECEIVED(val data: BaseMessage) : Events()

	class EVT_LOGS_SENT() : Events()

	class EVT_REPORT_SENT(val reportType: Report) : Events()
}
