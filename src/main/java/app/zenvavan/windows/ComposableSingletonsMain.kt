package app.zenvavan.windows
