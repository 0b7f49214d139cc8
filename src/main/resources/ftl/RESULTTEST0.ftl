<?xml version="1.0" encoding="UTF-8"?>
<RESULT>
    <CurrentTime>${CurrentTime}</CurrentTime>
    <ServiceState>${ServiceState}</ServiceState>
</RESULT>
