package flow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

typealias FlowProducer = Flow<Any?>
typealias FlowEmitter = FlowCollector<Any?>
