package com.fensaro.services.communication.messaging;

import com.fensaro.services.communication.Servico;
import com.fensaro.services.communication.exception.ExcecaoComunicacao;
import com.fensaro.services.communication.exception.ExcecaoObjetoInexistente;
import com.fensaro.services.communication.exception.ExcecaoParametroInvalido;
import com.fensaro.services.communication.util.ClassUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mecanismo de acesso à varias filas de mensagens
 */
class AgrupamentoFilasDeMensagens{

	private final static Logger LOGGER = LoggerFactory.getLogger(AgrupamentoFilasDeMensagens.class);	
	private static String logSrc = ClassUtil.obterNomeSimplesClasse(AgrupamentoFilasDeMensagens.class);
	
    // classe interna p/ o Hashtable das filas
    private class Fila {
        // fila
        public FilaDeMensagens fila = null;
        // indica se esta em processamento
        public boolean emProcessamento = false;

        // numero de tentativas processamento de mensagem da fila
        public int numTentativas = 0;
        
        // marcador de tempo de processamento de mensagem da fila
        public long marcadorDeTempo = 0;
        
        // construtor
        public Fila(FilaDeMensagens fila, boolean emProcessamento, int numTentativas, long marcadorDeTempo) {
            this.fila = fila;
            this.emProcessamento = emProcessamento;
            this.numTentativas = numTentativas;
            this.marcadorDeTempo = marcadorDeTempo;
        }
    }

    /**
	 * @return the dirBase
	 */
	public String getDirBase() {
		return dirBase;
	}


    private String dirBase;
    
    /**
     * Maps queue name to Fila. The map's monitor guards lookups and insertions, and each Fila's
     * monitor guards its own fields.
     */
    private Hashtable filas = new Hashtable();

    // Vetor com diretorios que serao ignorados
    private String[] dirIgnorados = null;

    /**
     * Construtor   -- OBS: o padrão não é singleton
     */
    AgrupamentoFilasDeMensagens(String dirBase, String[] dirIgnorados) throws ExcecaoErroAcessoFila,
            ExcecaoParametroInvalido {
        
        // se de base satisfatorio
        if (dirBase == null || dirBase.trim().equals("")) {
            throw new ExcecaoParametroInvalido("COM073");
        }

        // trimando dir.base
        dirBase = dirBase.trim();
        // se nao termina com o separador de dir, acrescenta-o
        if (!dirBase.endsWith(File.separator)) {
            // The trailing separator lets names be appended directly, e.g. "/var/q" becomes
            // "/var/q/" and "/var/q/" + "host#7000".
            dirBase += File.separator;
        }
        // define dir.de base
        this.dirBase = dirBase;
        this.dirIgnorados = dirIgnorados;
        
        // estabelecendo as filas
        estabelecerFilas();
    }

    /**
     * Estabelece as filas encontradas em dirBase
     */
    private void estabelecerFilas() throws ExcecaoErroAcessoFila {
        // monta o diretorio e verificando se ok
        File f = new File(dirBase);
        
        //definindo diretório
        f.mkdirs();
        
        //validando diretório
        if (!f.exists() || !f.isDirectory()) {
            // The mkdirs result is ignored, so a directory that already exists passes; only the
            // check after it decides.
            throw new ExcecaoErroAcessoFila("COM074");
        }

        // bloqueia filas
        synchronized (filas) {
            // obtendo todos os dirs existentes de base
            String dirs[] = f.list();

            String atual;
            
            // laco p/ montar filas
            for (int i = 0; i < dirs.length; i++) {
                atual = dirs[i];
                
                // criando descritor do atual
                File d = new File(dirBase + atual);
                
                // se o atual é um diretorio
                if (d.isDirectory()) {
                    // ver se atual deve ser ignorado
                    if (dirIgnorados != null) {
                        boolean ignorar = false;
                        // Entries are trimmed and compared ignoring case, and the scan stops at
                        // the first match.
                        for (int j = 0; !ignorar && j < dirIgnorados.length; j++) {
                            String dirIgnorado = dirIgnorados[j].trim();
                            ignorar = atual.equalsIgnoreCase(dirIgnorado);
                            if (ignorar) {
                                // mensagem de debug
                                LOGGER.info(logSrc + "::estabeleceFilas() -> "
                                        + "ignorando o diretorio '" + dirIgnorado + "' de '"
                                        + dirBase + "'");
                            }
                        }
                        if (ignorar) {
                            continue;
                        }
                    }
                    
                    // instanciando a fila
                    Fila fr = null;
                    // A queue found empty at startup has its directory deleted and is not
                    // registered. Any failure while opening a directory skips it without a log
                    // entry.
                    try {
                    	//Instanciando FilaDeMensagens
                    	FilaDeMensagens fm = new FilaDeMensagens(dirBase, atual);
                    	
                    	// se vazia
                        if (fm.estaVazia()) {
                            // removendo dir que esta vazio
                            removerDiretorio(d.getCanonicalPath());
                        }
                        else {
                        	//Instanciando fila
                        	fr = new Fila(fm, false, 0, 0);
                        }
                    }
                    catch (Exception e) {
                    ;
                    }
                    
                    // se criada
                    if (fr != null) {
                        // mensagem de debug
                        LOGGER.info(logSrc + "::estabeleceFilas() -> "
                                + "estabelecida a fila '" + dirBase + fr.fila.getNomeFila() + "'");
						//adicionando fila de mensagens
                        filas.put(fr.fila.getNomeFila(), fr);
                    }
                }
            }
        }
    }

    /**
     * Remove recursivamente diretórios.
     * 
     * @param dir
     *            - O diretório a ser removido
     */
	private void removerDiretorio(String dir) {
        File file = new File(dir);

        // Children are deleted before the directory itself, because File.delete does not remove a
        // directory that still has contents.
        File[] files = file.listFiles();
        int len = files.length;
        for (int i = 0; i < len; i++) {
            if (files[i].isDirectory()) {
                try {
					removerDiretorio(files[i].getCanonicalPath());
				} catch (IOException ioe) {
					;
				}
            } else {
                files[i].delete();
            }
        }

        file.delete();
    }


    /**
     * Busca lista de nomes de filas disponiveis.
     */
    @SuppressWarnings("unchecked")
	Enumeration buscarListaFilasDisponiveis() {
        // montando mensagem de trace
        String msgTrace = logSrc + "::buscarListaFilasDisponiveis() -> ";

        // vetor de retorno
        Vector v = new Vector();

        // bloqueia filas
        synchronized (filas) {
            // obtem todos os elementos da Hashtable
            Enumeration e = filas.elements();
            // laco p/ verificar conteudo
            while (e.hasMoreElements()) {
                // obter fila da hashtable
                Fila fr = (Fila) e.nextElement();
                // se fila nao esta vazia nem em processamento
                if (!fr.fila.estaVazia() && !fr.emProcessamento) {
                    try {
						// Only queues that are neither empty nor claimed are listed. The result is
						// a Vector copy, so callers may iterate while the map changes.
						v.add(fr.fila.getNomeFila());
					} catch (Exception ex) {
						LOGGER.error(msgTrace + "erro adicionando a fila '"
                            + dirBase + fr.fila.getNomeFila() + "'", ex);
					}
                }
            }
        }
        // retornando vetor
        return v.elements();
    }
    
    /**
     * Busca a primeira mensagem da fila
     */
    MensagemFilaComData buscarPrimeiraMensagemFila(String nomeFila)
        throws ExcecaoErroAcessoFila, ExcecaoObjetoInexistente 
    {
        // obtando fila
    	Fila fr = obterFila(nomeFila);
        
        // trancada
        synchronized (fr) {
            // obtendo primeira mensagem
            LOGGER.info(logSrc + "::buscarPrimeiraMensagemFila() -> de '"
                    + dirBase + nomeFila + "'");
            try {
                return fr.fila.buscarPrimeiraMensagem();
            }
            catch (FilaDeMensagens.ExcecaoMensagemDesabilitada e) {
                // A disabled first message clears the timestamp and is reported to the caller as a
                // missing object.
                fr.marcadorDeTempo = 0;
                // dispara excessao
                throw new ExcecaoObjetoInexistente("COM071");
            }
        }
    }
    
    
    /**
     * Verifica se a fila esta em processamento
     */
    boolean getEmProcessamentoFila(String nomeFila) throws ExcecaoErroAcessoFila {
        // obtando fila
        Fila fr = obterFila(nomeFila);
        
        // trancada
        synchronized (fr) {
            // mensagem de debug
            LOGGER.info(logSrc + "::getEmProcessamentoFila() -> fila '" + dirBase
                    + fr.fila.getNomeFila() + "' = " + fr.emProcessamento);
            return fr.emProcessamento;
        }
    }

    /**
     * Busca um marcador de data, de acordo com a fila.
     * Método utilizado de forma interna para definir tempo de excução para tratamento 
     * de timeout de mensagem de confirmação.
     * @param nomeFila
     * @see marcadorDeTempo
     * @return marcadorDeTempo em milisegundos
     */
    long getMarcadorDeTempoFila(String nomeFila) throws ExcecaoErroAcessoFila {
    	// obtando fila
    	Fila fr = obterFila(nomeFila);
    	
    	// trancada
    	synchronized (fr) {
    		// 0 means no timed attempt is running. Otherwise it holds the System.currentTimeMillis
    		// value from the last claim.
    		return fr.marcadorDeTempo;
    	}
    }

    /**
     * Busca um marcador de tentativas de processamento de mensagem, de acordo com a fila.
     * Contabiliza as tentativas de processamento da mensagem em tratamentos de timeout.
     * @param nomeFila
     */
    int getNumTentativasProcessamentoFila(String nomeFila) throws ExcecaoErroAcessoFila {
    	
    	// obtendo fila
    	Fila fr = obterFila(nomeFila);
    	
    	// trancada
    	synchronized (fr) {
    		return fr.numTentativas;
    	}
    }    

    /**
     * Insere mensagem na fila
     */
    long inserirMensagemFila(String nomeFila, Mensagem msg, Servico servico)
        throws ExcecaoErroAcessoFila 
    {
        // obtando fila
        Fila fr = obterFila(nomeFila);
        
        // trancada
        synchronized (fr) {
            // mensagem de trace
            LOGGER.info(logSrc + "::inserirMensagemFila() -> inserindo "
                    + "msg '" + msg + "' em '" + dirBase + nomeFila + "'");
            // inserindo mensagem
            return fr.fila.inserirMensagem(msg, servico);
        }
    }

    /**
     * Limpa todas as filas
     */
    @SuppressWarnings("unchecked")
	void limparFilas() throws ExcecaoErroAcessoFila {
        // mensagem de trace
        LOGGER.info(logSrc + "::limparFilas() -> em '" + dirBase + "')");
        // laco p/ limpar filas sobre uma copia do mapa: cada fila e' trancada sem o lock do mapa,
        // na mesma ordem (fila e depois mapa) de renomearFila
        Enumeration e = new Vector(filas.values()).elements();
        // varrendo todos elementos
        while (e.hasMoreElements()) {
            // obtendo fila
            Fila fr = (Fila) e.nextElement();
            // ativando mecanismo de sincronismo
            synchronized (fr) {
                // limpando a fila
                fr.fila.limparFila();
            }
        }
    }

    /**
     * Obtem fila de mensagens
     */
    private Fila obterFila(String nomeFila) throws ExcecaoErroAcessoFila {
        // fila de retorno
        Fila fr = null;
        // bloqueando filas
        synchronized (filas) {
            // obtendo fila do vetor
            fr = (Fila) filas.get(nomeFila);
            // se fila nao existe
            if (fr == null) {
                // tentando instancia-la
            	String codigo = "COM069";
            	// A name that is not registered yet is opened and registered on demand, so every
            	// accessor can add a queue to the map. If opening throws ExcecaoComunicacao, its
            	// message becomes the code of the thrown exception; otherwise "COM069" is used.
            	try{
            		//Instânciando fila
            		FilaDeMensagens fm = new FilaDeMensagens(dirBase, nomeFila);
            		fr = new Fila(fm, false, 0, 0);
            		
            		// colocando fila no Hashtable
                    filas.put(fr.fila.getNomeFila(), fr);
            	} catch (ExcecaoComunicacao ee) {
            		fr = null;
            		codigo = ee.getMessage();
            	}
                	
                // se fila ainda eh nula
                if (fr == null) {
                    // mensagem de erro
                    LOGGER.error(logSrc + "::obterFila() -> "
                            + "erro obtendo '" + dirBase + nomeFila + "'");
                    // disparando excessao
                    throw new ExcecaoErroAcessoFila(codigo);
                }
            }
        }
        // retornando
        return fr;
    }

    /**
     * Remocao de mensagem da fila
     */
    void removerMensagemFila(String nomeFila, long idMsg)
        throws ExcecaoErroAcessoFila 
    {
        // obtando fila
        Fila fr = obterFila(nomeFila);

        // trancada
        synchronized (fr) {
            // removendo
            LOGGER.info(logSrc + "::removerMensagemFila() -> removendo msg "
                    + idMsg + " de '" + dirBase + fr.fila.getNomeFila() + "'");
            //removendo mensagem
            boolean primeira = fr.fila.removerMensagem(idMsg);
            //se era a primeira mensagem da fila
            if (primeira)
            {
            	//desmarcando como em processamento
            	fr.emProcessamento = false;
            	//resetando numTentativas e tempoDeProcessamento
            	fr.numTentativas = 0;
            	// Processing state is reset only when the removed message was the first one, which
            	// is the one being processed.
            	fr.marcadorDeTempo = 0;            
            }
        }
    }

    /**
     * Esvazia a fila
     */
    void limparFila(String nomeFila) throws ExcecaoErroAcessoFila {
        // obtando fila
        Fila fr = obterFila(nomeFila);
        // trancando fila
        synchronized (fr) {
            // mensagem de debug
            LOGGER.info(logSrc + "::limparFila() -> '" + dirBase + fr.fila.getNomeFila() + "'");

            // limpa a fila
            fr.fila.limparFila();

            // definindo como nao em processamento
            fr.emProcessamento = false;
            
            //resetando numTentativas e tempoDeProcessamento
            fr.numTentativas = 0;
            fr.marcadorDeTempo = 0;       
        }
    }
    
    /**
     * Remove todas as mensagens deste tipo da fila
     */
    @SuppressWarnings("unchecked")
	void removerMensagensTipoFila(String nomeFila, Class tipo)
        throws ExcecaoErroAcessoFila 
    {
        // obtando fila
        Fila fr = obterFila(nomeFila);

        // trancada
        synchronized (fr) 
        {
	        //capturando a primeira mensagem buscada em processamento
			try
			{
				//capturando primeira mensagem
				MensagemFilaComData msg = fr.fila.buscarPrimeiraMensagem();
				//se a mensagem a ser removida for a primeiramensagem
				if ( msg.getMensagem().getClass().getName().equals(tipo.getName()) )
				{
					//desmarcando como em processamento
					fr.emProcessamento = false;
					
					//resetando numTentativas e tempoDeProcessamento
					fr.marcadorDeTempo = 0;
					// The class names must match exactly, so a subclass of tipo at the head does
					// not reset the processing state.
					fr.numTentativas = 0;
				}
			}
			catch (FilaDeMensagens.ExcecaoMensagemDesabilitada ee) {
                // The first message is disabled: only the timestamp is reset, and attempts and the
                // processing flag stay as they are.
                fr.marcadorDeTempo = 0;
			}
			catch (ExcecaoObjetoInexistente eee) {
			}
			// removendo todas as mensagens deste tipo da fila
			fr.fila.removerMensagensTipo(tipo);
        }
    }

    /**
     * Define fila como em processamento
     */
    boolean setEmProcessamentoFila(String nomeFila, boolean prc) {
        // montando mensagem de trace
        String msgDebug = logSrc + "::setEmProcessamentoFila() -> ";
        
        // definicao fila
        Fila fr = null;
        // This method reports failure as false instead of throwing, including when the queue
        // cannot be opened.
        try {
            // obtando fila
            fr = obterFila(nomeFila);
        }
        catch (ExcecaoErroAcessoFila e) {
            // mensagem de trace
            LOGGER.info(msgDebug + "erro obtendo fila '" + dirBase
                    + nomeFila + "' p/ definir '" + prc + "'");
            // operacao falhou
            return false;
        }
        // trancada
        synchronized (fr) {
            // se fila vazia e setando verdadeiro para processamento
            if (fr.fila.estaVazia() && prc) {
                // emProcessamento works as a per-queue claim. An empty queue cannot be claimed,
                // and a second claim gets false until the holder sets it to false.
                LOGGER.warn(msgDebug + "a fila '" + dirBase + nomeFila
                        + "' esta vazia, impossivel coloca-la em processamento!");
                return false;
            }
            // se fila em processamento e setando verdadeiro para processamento
            if (fr.emProcessamento && prc) {
                LOGGER.warn(msgDebug + "a fila '" + dirBase + nomeFila
                        + "' ja esta em processamento!");
                return false;
            }
            // mensagem de trace
            LOGGER.info(msgDebug + "'" + dirBase + fr.fila.getNomeFila() + "', "
                    + prc);
            //se em processamento, incrementa o numTentativas e seta o tempo de processamento
            if(prc){
            	// Each claim counts one attempt and stamps the start time; e.g. the third claim
            	// since the last reset gives numTentativas 3. Setting false leaves both counters
            	// as they are, and only removal or clearing resets them. notifyAll below wakes
            	// renomearFila and mergeFila waiting on this Fila.
            	fr.numTentativas += 1;
            	fr.marcadorDeTempo = System.currentTimeMillis();
            }
            // definindo fila em processamento
            fr.emProcessamento = prc;
            // acordar as threads que aguardam o fim do processamento da fila
            fr.notifyAll();
            // operacao ok
            return true;
        }
    }

    /**
     * Remocao de mensagem da fila
     */
    void removerPrimeiraMensagemFila(String nomeFila)
        throws ExcecaoErroAcessoFila 
    {
        // obtando fila
        Fila fr = obterFila(nomeFila);
        
        // trancada
        synchronized (fr) {
            // removendo
            LOGGER.info(logSrc + "::removerPrimeiraMensagemFila() -> " +
                    dirBase + fr.fila.getNomeFila() + "'");
            // removendo msgs
            try {
                // A missing first message is ignored, and the processing state is reset either
                // way.
                fr.fila.removerPrimeiraMensagem();
            }
            catch(ExcecaoObjetoInexistente e) {
            	;
            }
            // re-seta o fila como nao processante
        	fr.emProcessamento = false;
        	//resetando numTentativas e tempoDeProcessamento
        	fr.numTentativas = 0;
        	fr.marcadorDeTempo = 0;            
        }
    }

    /**
     * Habilita mensagem na fila
     */
    void habilitarMensagemFila(String nomeFila, long idMsg)
        throws ExcecaoErroAcessoFila 
    {
        // obtando fila
        Fila fr = obterFila(nomeFila);
        
        // trancada
        synchronized (fr) {
            // mensagem de debug
            LOGGER.info(logSrc + "::habilitarMensagemFila() -> "
                    + "habilitando msg " + idMsg + " em '" + dirBase
                    + fr.fila.getNomeFila() + "'");
            // habilitando
            fr.fila.habilitarMensagem(idMsg);
        }
    }
    
    /**
     * Quantidade total de mensagens no agrupamento de filas
     */
	long getQuantidadeMensagens() {
		// Sums over every registered queue and gives 0 when none is registered.
		long qtdMensagens = 0;
		
		@SuppressWarnings("rawtypes")
		Collection filasMensagens;
		
		if ((filas != null) && (filas.size()>0)){
			// copia: outra thread pode incluir filas no mapa durante a soma
			filasMensagens = new Vector(filas.values());
			Iterator it = filasMensagens.iterator();
			while (it.hasNext()) {
				Fila fila = (Fila) it.next();
				qtdMensagens +=fila.fila.getQuantidadeMensagens();
			}
		}
		
		return qtdMensagens;
	}

    /**
     * Verifica se uma mensagem já está em uma fila.
     * 
     * @param nomeFila
     *            - O nome da fila onde será realizado a pesquisa
     * @param classeMsg
     *            - A classe da mensagem pretendida
     * @param chave
     *            - A chave de negócio para a mensgem a ser pesquisada
     * @return true caso a mensagem esteja na fila. false caso contrário
     */
	@SuppressWarnings("rawtypes")
	boolean isMensagemNaFila(String nomeFila, Class classeMsg, String chave) {

		Fila fr = null;

		try {
			// Any failure to get the queue is answered as "not in the queue".
			fr = obterFila(nomeFila);
		} catch (Exception e) {
			return false;
		}

		synchronized (fr) {
			return fr.fila.isMensagemNaFila(classeMsg, chave);
		}

	}

	/**
	 * Renomeia uma fila de mensagens. Caso uma fila já exista com o mesmo nome
	 * então, as filas serão mergeadas.
	 * 
	 * @param nomeOrigem
	 *            - O nome da fila a ser renomeada
	 * @param nomeDestino
	 *            - O nome da fila de destino
	 * @return true caso tenha sucesso ou false caso ocorra alguma falha no
	 *         processo
	 * @throws ExcecaoParametroInvalido
	 * @throws ExcecaoErroAcessoFila 
	 */
	@SuppressWarnings("unchecked")
	boolean renomearFila(String nomeOrigem, String nomeDestino) throws ExcecaoParametroInvalido, ExcecaoErroAcessoFila {

		String msgDebug = logSrc + "::renomearFila() -> ";

		// validando se nomes são preenchidos
		if ((nomeOrigem == null)
				|| (nomeDestino == null)
				|| (nomeOrigem = nomeOrigem.trim()).equals("")
				|| (nomeDestino = nomeDestino.trim()).equals("")) {
			LOGGER.error(msgDebug + "nome invalido para fila: '" + dirBase + nomeOrigem + "' / '"+ dirBase + nomeDestino + "'");
			return false;
		}

		// Não realizar operação caso os nomes sejam iguais
		if (nomeOrigem.equals(nomeDestino)) {
			// The same name on both sides counts as success and nothing on disk is touched.
			return true;
		}
		
		LOGGER.info(msgDebug + "renomeando '" + dirBase + nomeOrigem + "' para '" + dirBase + nomeDestino + "'...");
		
		// definindo filas a serem utilizadas
		Fila origem = null, destino = null;

		// obtendo filas
		synchronized (filas) {
			origem = (Fila) filas.get(nomeOrigem);
			destino = (Fila) filas.get(nomeDestino);

			// se fila de origem não existe
			if (origem == null) {
				LOGGER.warn(msgDebug + "fila '" + dirBase + nomeOrigem + "' nao existe...");
				return false;
			}
		}

		// suspendendo threads quando fila de origem está em processamento
		synchronized (origem) {
			// Waits until no message of the origin is being processed. The condition is checked
			// again after every wakeup, and an interrupt only resumes the wait.
			// setEmProcessamentoFila calls notifyAll to wake this loop.
			while (origem.emProcessamento) {
				LOGGER.warn(msgDebug + "fila '" + dirBase + nomeOrigem + "' esta em processamento, aguardando...");
				try {
					origem.wait();
				} catch (Exception ignore) {
					;
				}
			}

			// Se a fila destino não existe, apenas renomear
			if (destino == null) {

				boolean ok = false;
				try {
					// With no destination queue, the directory is renamed and, on success, the
					// same Fila is mapped under nomeDestino in place of nomeOrigem.
					ok = origem.fila.renomearFila(nomeDestino);
				} catch (Exception ignore) {
					;
				}

				// remapeando as filas
				if (ok) {
					synchronized (filas) {
						filas.put(nomeDestino, origem);
						filas.remove(nomeOrigem);
					}
					LOGGER.info(msgDebug + "fila '" + dirBase + nomeOrigem + "' renomeada para '" + dirBase + nomeDestino + "'");
				} else {
					LOGGER.error(msgDebug + "erro renomeando fila '" + dirBase + nomeOrigem + "' para '"
							+ dirBase + nomeDestino + "'!");
				}

				// operacao ok
				return ok;

			}

			// realiza o merge das filas
			mergeFila(nomeOrigem, nomeDestino);

			// uma mensagem que o merge nao pode passar (desabilitada ou ilegivel) mantem a fila antiga
			if (!origem.fila.estaVazia()) {
				LOGGER.warn(msgDebug + "fila '" + dirBase + nomeOrigem + "' ainda tem mensagens, mantida");
				return false;
			}

			// removendo diretório da fila antiga
			File d = new File(dirBase + nomeOrigem);
			try {
				removerDiretorio(d.getCanonicalPath());
			} catch (IOException e) {
				LOGGER.error(msgDebug + "erro removendo diretorio "
						+ " da fila '" + dirBase + nomeOrigem + "'!", e);
			}
			synchronized (filas) {
				filas.remove(nomeOrigem);
			}

			LOGGER.info(msgDebug + "fila '" + dirBase + nomeOrigem + "' renomeada para '" + dirBase + nomeDestino + "'");

			return true;
		}

	}

	/**
	 * Mescla o conteúdo de uma fila a uma existente.
	 * 
	 * @param nomeOrigem
	 *            - O nome da fila a ser mergeada
	 * @param nomeDestino
	 *            - O nome da fila de destino
	 * @throws ExcecaoErroAcessoFila 
	 */
	@SuppressWarnings("unchecked")
	public void mergeFila(String nomeOrigem, String nomeDestino) throws ExcecaoErroAcessoFila {
		String msgDebug = logSrc + "::mergeFila() -> ";

		// definindo filas que serão utilizadas
		Fila origem = null, destino = null;

		// Both queues are read straight from the map, not through obterFila, so nothing is created
		// here. The destination must already be registered before this lock is taken.
		origem = (Fila) filas.get(nomeOrigem);
		destino = (Fila) filas.get(nomeDestino);

		// suspendendo threads quando fila destino está em processamento
		synchronized (destino) {
			while (destino.emProcessamento) {
				LOGGER.warn(msgDebug + "fila '" + dirBase + nomeDestino + "' esta em processamento, aguardando...");
				try {
					destino.wait();
				} catch (Exception ignore) {
					;
				}
			}

			// realizando o merge das mensagens
			LOGGER.info(msgDebug + "efetuando merge da fila '" + dirBase + nomeOrigem + "' para a fila '" + dirBase + nomeDestino + "'...");

			// laço para passar mensagens da fila de origem para o destino
			while (!origem.fila.estaVazia()) {
				MensagemFilaComData mf = null;
				try {
					mf = buscarPrimeiraMensagemFila(nomeOrigem);
				} catch (Exception e) {
					;
				}

				if (mf != null) {

					long idNovo = 0;
					try {
						idNovo = inserirMensagemFila(nomeDestino,
								mf.getMensagem(), mf.getServico());
					} catch (Exception e) {
						;
					}

					if (idNovo > 0) {
						// An id of 0 means insertion failed. A copied message is enabled in the
						// destination before its original is removed.
						habilitarMensagemFila(nomeDestino, idNovo);
					} else {
						LOGGER.error(msgDebug + "erro de merge inserindo msg "
								+ mf.getId() + " da fila '" + dirBase + nomeOrigem + "' na fila '" + dirBase + nomeDestino + "'!");
						LOGGER.error(msgDebug + "msg " + mf.getId() + " foi descartada!");
					}

					// removendo mensagem da fila de origem
					removerMensagemFila(nomeOrigem, mf.getId());
				}
				else {
					// a primeira mensagem nao pode ser lida (desabilitada ou ilegivel) e nao sai da
					// origem: o restante fica nela
					LOGGER.warn(msgDebug + "merge da fila '" + dirBase + nomeOrigem + "' interrompido");
					break;
				}
			}
		}
	}
	
}
