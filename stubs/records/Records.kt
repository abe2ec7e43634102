// Stand-in (Expo host): an event payload record and the annotation marking its fields.
package records

interface PayloadRecord

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PayloadField
