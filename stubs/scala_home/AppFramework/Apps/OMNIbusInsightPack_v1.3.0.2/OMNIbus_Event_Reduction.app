{"name":"OMNIbus Event Reduction","deployed":"1.3.0.2"}
