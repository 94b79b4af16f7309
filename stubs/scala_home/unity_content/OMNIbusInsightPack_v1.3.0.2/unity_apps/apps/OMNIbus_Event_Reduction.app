{"name":"OMNIbus Event Reduction","shipped":"1.3.0.2"}
