/*
 * Extends GenericBase with the type argument Any and adds no members.
 */
package dns.cache

import base.GenericBase

class CacheDatabaseStub : GenericBase<Any>()
