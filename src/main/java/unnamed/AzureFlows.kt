package unnamed

import com.alravia.common_ai.provider.impl.azure.openai.http.AzureOpenAiResponse
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull

/** The payloads decoded as events; a payload that does not parse is reported on [scope] and skipped. */
internal fun ParsedEventFlow(payloads: Flow<String>, provider: AzureOpenAiProvider, scope: ProducerScope<AiEvent>): Flow<AzureOpenAiResponse> =
    payloads.mapNotNull { provider.parseEvent(it, scope) }

/** Sends the text of each event to [scope] and emits the usage the events carry. */
internal fun UsageFlow(events: Flow<AzureOpenAiResponse>, provider: AzureOpenAiProvider, scope: ProducerScope<AiEvent>): Flow<TokenUsage> =
    flow { events.collect(AzureStreamCollector(this, provider, scope)) }
